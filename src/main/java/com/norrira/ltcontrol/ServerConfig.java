/*
 * Relay server host and port, read from JVM system properties with built-in fallbacks.
 */
package com.norrira.ltcontrol;

public class ServerConfig {
    protected static final String LOCK_CENTER_HOST = System.getProperty("lorlevan.relay.host", "203.0.113.10");
    protected static final int LOCK_CENTER_PORT = Integer.getInteger("lorlevan.relay.port", 18341);
}
