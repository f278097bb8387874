/*
 * Fetches network time off the main thread and hands the result to a callback. getNetTime stores
 * the callback in a static field and starts an AsyncTask that queries time hosts in order.
 * onPostExecute then passes the value to that callback on the UI thread, and the value is 0 when
 * every host returned 0. A second call before the first finishes replaces the stored callback for
 * both tasks.
 */
package com.lorlevan.api;

import android.content.Context;
import android.os.AsyncTask;

import com.lorlevan.callback.GetNetTimeCallback;
import com.lorlevan.utils.M2MTimeUtils;

public class GetNetTime {
	
	private static GetNetTimeCallback mCallback = null;
	
	public static void getNetTime(Context context, GetNetTimeCallback callback) {
		mCallback = callback;
		MYTask getNetTime_Task = new MYTask();
		getNetTime_Task.execute();
	}

	private static class MYTask extends AsyncTask<String, Void, Long> {

		
		@Override
		protected Long doInBackground(String... arg0) {
			Long l = 0L;		
			// The host can be set through the lorlevan.ntp.host system property; a result of 0
			// counts as failure and moves on to the fallback hosts.
			l = M2MTimeUtils.getInternetTime(System.getProperty("lorlevan.ntp.host", "ntp.sjtu.edu.cn"));
			if (0 == l)//if failed 
			{
				String servers[] = {System.getProperty("lorlevan.ntp.host", "time-a.nist.gov"),System.getProperty("lorlevan.ntp.host", "time-nw.nist.gov")};
				for (String s : servers)
				{
					l = M2MTimeUtils.getInternetTime(s);
					if (0 != l)//if success 
					{
						break;
					}
				}
			}		
			return l;
		}

		@Override
		protected void onPostExecute(Long result) {
					
			super.onPostExecute(result);
			mCallback.onResponse(result);

		}
	}
}
