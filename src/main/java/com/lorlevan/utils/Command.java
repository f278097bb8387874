/*
 * Holds one command record: the command text and its time, the feedback text and its time, an
 * extra string, a status description and a counter, all set once by the constructor and read
 * through getters. The string constants give key names and status description values. checkTime
 * compares the stored command time against a given time.
 */
package com.lorlevan.utils;

import android.util.Log;

public class Command {
	public static final String COMMANDID = "APPCMDID";//前面的参数是key
	public static final String BASECMDID = "BASECMDID";
	public static final String DESCRIPTION_AUTO_DISCONNECT = "status_auto_disconnect";
	public static final String DESCRIPTION_DISCONNECT = "status_disconnect";
	public static final String DESCRIPTION_CONNECT = "status_connect";
	public static final String DESCRIPTION_ABNORMAL_DISCONNECT = "status_annormal_disconnect";
	private String mCommand;
	private String mFeedback;
	private String mExtra;
	private String mDescription;
	private long mbackTime;
	private long mcmdTime;
	private long mCounter;
	private final String TAG = "Command";
	
	public Command(String cmd, long cmdTime, String feedback, long backTime,String Extra,String Description,long counter)
	{
		mCommand = cmd;
		mFeedback = feedback;
		mcmdTime = cmdTime;
		mbackTime = backTime;
		mExtra = Extra;
		mDescription = Description;
		mCounter = counter;
	}
	
	public String getCommand()
	{
		return mCommand;
	}
	
	public long getbackTime()
	{
		return mbackTime;
	}
	
	public long getCmdTime()
	{
		return mcmdTime;
	}
	
	public String getFeedback()
	{
		return mFeedback;
	}
	
	public String getExtra()
	{
		return mExtra;
	}
	
	public long getCounter()
	{
		return mCounter;
	}
	
	public String getDescription()
	{
		return mDescription;
	}
	
	public boolean checkBackTime(long back_time)
	{
		long curTime = mbackTime;
		if(curTime <= back_time)
		{
			Log.e(TAG,"curTime:"+curTime+"  lastTime:"+back_time);
			return true;
		}
		return true;
	}
	
	/**
	 * True when the stored command time is at or after the given time: with mcmdTime 500,
	 * checkTime(400) and checkTime(500) give true and checkTime(600) gives false.
	 */
	public boolean checkTime(long time)
	{
		long curTime = mcmdTime;
		if(curTime >= time)
		{
			return true;
		}
		return false;
	}
}
