/*
 * Runs a RequestBase off the main thread and hands its ResponseBase to a callback.
 * sendServerApiRequest replaces a null callback with a no-op one and starts a fresh M2MAsyncTask.
 * The task's doInBackground calls sendRequest, and onPostExecute passes the result, which may be
 * null, to the callback on the main thread.
 */
package com.lorlevan.bgtask;

import android.os.AsyncTask;
import android.util.Log;

import com.lorlevan.api.RequestBase;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.callback.AsyncTaskCallback;

public class AsyncTaskManager {
    //***********************************************
    // Constants
    //***********************************************
	static public final String TAG							= "AsyncTaskManager";
	
	//***********************************************
    // Public APIs of Class
    //***********************************************
    /**
     * API to send Server API request
     */
    static public boolean sendServerApiRequest(RequestBase request, AsyncTaskCallback callback) {
    	boolean ret = false;

    	// Only a null request returns false; any other request is started, so true means it was
    	// queued, not that it succeeded.
    	if (request != null) {
    		AsyncTaskCallback cb = validateCallback(callback);
    		// Each call needs a new task because an AsyncTask instance can be executed only once.
    		new M2MAsyncTask(cb).execute(request);
    		ret = true;
    	}

    	return ret;
    }

    //***********************************************
    // Helper to Class
    //***********************************************
	private static class M2MAsyncTask extends AsyncTask<RequestBase, Void, ResponseBase> {
		private AsyncTaskCallback mCallback	= null;
		
		public M2MAsyncTask(AsyncTaskCallback cb) {
			mCallback = cb;
		}
		
		@Override
		protected ResponseBase doInBackground(RequestBase... params) {
			RequestBase request = params[0];
			// A failed request yields null here, and that null is what the callback receives.
			ResponseBase  resp	= (request == null) ? null : request.sendRequest();

			return resp;
		}
		
		@Override
		protected void onPostExecute(ResponseBase result) {
			if (mCallback != null) {
				mCallback.onResponse(result);

			}
			else {
				Log.e(TAG, "Callback is null."); 
			}
		}
	}
	
	//***********************************************
    // Private Methods of Class
    //***********************************************
	private static AsyncTaskCallback validateCallback(AsyncTaskCallback callback) {
		// Never returns null, so every task created by sendServerApiRequest gets a callback it can
		// invoke.
		AsyncTaskCallback cb = callback;
		if (cb == null) {
			Log.w(AsyncTaskManager.TAG, "callback is null, use default one.");
			cb = getDefaultCallback();
		}
		
		return cb;
	}

	private static AsyncTaskCallback getDefaultCallback() {
		AsyncTaskCallback cb = new AsyncTaskCallback() {
			@Override
			public void onResponse(ResponseBase result) {
			}
		};
		
		return cb;
	}
}
