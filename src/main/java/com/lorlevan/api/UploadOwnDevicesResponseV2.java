/*
 * Reply to the device upload; getData returns the data element's toString text.
 */
package com.lorlevan.api;

public class UploadOwnDevicesResponseV2 extends ResponseBase {
	public UploadOwnDevicesResponseV2() {

	}
	
	@Override
	public String getData() {

		return super.getDataObj().toString();
	}
}
