/*
 * Compile-time constants for lock code: storage capacities for digital passwords, fingerprints,
 * SKEY and MKEY slots, the administrator's MKEY ID, and log ID values; the class holds no state.
 */
package com.lorlevan.utils;

public class LockConfig
{
    public static final int DIGITAL_PASSWD_CAPACITY = 1;
    public static final int FINGER_CAPACITY         = 1000;
    
    //Administrator's ID
    public static final int MKEY_ADMIN_ID           = 1;
    
    public static final int SKEY_CAPACITY           = 20;

    public static final int MKEY_CAPACITY           = 20;

    public static final int LOGID_SKEY_START        = 0x81;
    public static final int LOGID_FINGERPRINT       = 0xC8;
    public static final int LOGID_DIGITAL_PASSWD    = 0xC9;
}
