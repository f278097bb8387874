/*
 * Holds one custom permission name as a constant, so code can reference it instead of repeating
 * the literal.
 */
package com.lorlevan.app;

public final class Manifest {
    public static final class permission {
    	public static final String JPUSH_MESSAGE = "com.lorlevan.app.permission.JPUSH_MESSAGE";
    	
    }
}
