/*
 * Common message frame that holds an int type and a byte payload. getBytes writes a 4-byte
 * little-endian type, a 4-byte little-endian payload length, then the payload. The byte[] setters
 * decode those same header fields, and subclasses fix the type and payload size in their
 * constructors.
 */
package com.norrira.ltcontrol.protocol;

import android.util.Log;

public class M2MLTCtrlProtocolBase {
    private int     mType;
    private int     mDataLength;
    /**
     * Kept by reference, so subclasses fill it in place and later writes by the caller show up in
     * getBytes.
     */
    private byte[]  mData;

    private static final String TAG= "M2MLTCtrlProtocolBase";

    /* constructor */
    public M2MLTCtrlProtocolBase() {
        mType = 0;
        mDataLength = 0;
        mData = null;
    }

    public int getType() {
        return  mType;
    }

    public void setType(byte[] raw_type) {
        if (null == raw_type || 4 != raw_type.length) {
            Log.e(TAG, "invalid raw type data");
        } else {
            int tmp = (raw_type[0]&0xff) |
                    ((raw_type[1]&0xff) << 8) |
                    ((raw_type[2]&0xff) << 16) |
                    ((raw_type[3]&0xff) << 24);
            mType = tmp;
        }
    }
    public void setType(int type) {
        mType = type;
    }

    public int getDataLength() {
        return  mDataLength;
    }

    /**
     * getBytes takes the length from the payload itself, not from this field.
     */
    public void setDataLength(byte[] raw_length) {
        if (null == raw_length || 4 != raw_length.length) {
            Log.e(TAG, "invalid raw length data");
        } else {
            int tmp = (raw_length[0]&0xff) |
                    ((raw_length[1]&0xff) << 8) |
                    ((raw_length[2]&0xff) << 16) |
                    ((raw_length[3]&0xff) << 24);
            mDataLength = tmp;
        }
    }

    public byte[] getData() {
        return  mData;
    }

    /**
     * Null is logged and ignored, and the previous payload stays.
     */
    public void setData(byte[] raw_data) {
        if (null == raw_data) {
            Log.e(TAG, "invalid raw data");
        } else {
            mData = raw_data;
        }
    }

    public byte[] getBytes() {
        // Needs a payload set first. E.g. type 4 with an empty payload gives 8 bytes: 04 00 00 00
        // 00 00 00 00.
        byte[] content = new byte[8+mData.length];
        byte[] tmp;
        tmp = int2bytes(mType);
        System.arraycopy(tmp, 0, content, 0, 4);
        tmp = int2bytes(mData.length);
        System.arraycopy(tmp,0,content,4,4);
        if (0 != mData.length) {
            System.arraycopy(mData, 0, content, 8, mData.length);
        }
        return content;
    }

    /**
     * Little-endian: 106 becomes {0x6A, 0, 0, 0}, and negative values keep their two's-complement
     * bits.
     */
    public static byte[] int2bytes(int n) {
        byte[] tmp = new byte[4];
        tmp[0] = (byte)(n & 0xff);
        tmp[1] = (byte)((n>>8) & 0xff);
        tmp[2] = (byte)((n>>16) & 0xff);
        tmp[3] = (byte)((n>>24) & 0xff);
        return tmp;
    }
}
