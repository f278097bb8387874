/*
 * Message tagged with the app timeout type, with no payload set.
 */
package com.norrira.ltcontrol.protocol;

public class ConnTimeout extends M2MLTCtrlProtocolBase{
    public ConnTimeout() {
        super();

        /* set type here */
        setType(M2MLTCtrlProtocolFactory.APP_TIMEOUT);
    }
}
