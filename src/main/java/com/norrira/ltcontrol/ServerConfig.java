package com.norrira.ltcontrol;

/**
 * Address and port of the lock center server.
 */
public class ServerConfig {
    protected static final String LOCK_CENTER_HOST = "203.0.113.10";
    protected static final int LOCK_CENTER_PORT = 18341;
}
