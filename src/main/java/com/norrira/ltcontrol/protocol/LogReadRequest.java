/*
 * Log read request whose two-byte payload carries a requested capacity.
 */
package com.norrira.ltcontrol.protocol;

public class LogReadRequest extends M2MLTCtrlProtocolBase{
    public LogReadRequest(){
        super();

        /* set type here */
        setType(M2MLTCtrlProtocolFactory.LOG_READ_REQUEST);

        /* set data here */
        setData(new byte[2]);
    }

    public void setLogCapacity(int capacity){
        byte[] s = getData();
        // Only the low 16 bits are sent, little-endian: 70000 (0x11170) goes out as 0x70, 0x11,
        // which reads back as 4464.
        s[0] = (byte)(capacity & 0xff);
        s[1] = (byte)((capacity >> 8) & 0xff);
    }

}
