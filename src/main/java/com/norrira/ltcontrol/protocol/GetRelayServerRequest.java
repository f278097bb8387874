package com.norrira.ltcontrol.protocol;

/**
 * The relay balance request carries no payload, so getBytes sends only the 8-byte header.
 */
public class GetRelayServerRequest extends M2MLTCtrlProtocolBase{
    public GetRelayServerRequest() {
        super();

        /* set type here */
        setType(M2MLTCtrlProtocolFactory.RELAYBALANCE_REQUEST);

        /* set data field to ZERO length */
        setData(new byte[0]);
    }

}
