/*
 * Base callback handing a finished asynchronous task's ResponseBase to onResponse.
 */
package com.lorlevan.callback;

import com.lorlevan.api.ResponseBase;

public abstract class AsyncTaskCallback {
	public AsyncTaskCallback() {
		super();
	}

	public abstract void onResponse(ResponseBase response);
}
