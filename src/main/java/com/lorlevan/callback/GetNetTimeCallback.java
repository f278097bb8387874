/*
 * Base callback passing a fetched network time to onResponse as a long.
 */
package com.lorlevan.callback;

public abstract class GetNetTimeCallback {
	public GetNetTimeCallback() {
		super();
	}

	public abstract void onResponse(long time);
}
