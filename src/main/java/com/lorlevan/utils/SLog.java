/*
 * Record of one log entry holding an id, a timestamp, a key id and description, a command type and
 * a key UUID; the no-argument constructor leaves every field at its default for callers to fill.
 */
package com.lorlevan.utils;

public class SLog {
	public final static String TAG = "SLog";
	
    public int mLogId;
    public long mTimeStp;
    public int mkeyId;
    public String mkeyDesc;
    public int mCmdType;
    public String mKeyUUID;

    public SLog(
            int log_id,
            long time_stp,
            int key_id,
            String key_desc,
            int cmd_type,
            String key_uuid) {
        mLogId = log_id;
        mTimeStp = time_stp;
        mkeyId = key_id;
        mkeyDesc = key_desc;
        mCmdType = cmd_type;
        mKeyUUID=key_uuid;
    }
    
    public SLog() {
    	
    }
}
