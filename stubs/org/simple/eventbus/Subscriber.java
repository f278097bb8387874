// Stand-in for AndroidEventBus's org.simple.eventbus.Subscriber (not to be had here): the marker
// on a method that receives posted events. The app never registers with or posts to a bus.
package org.simple.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lacks the tag and mode elements of AndroidEventBus's annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscriber {
}
