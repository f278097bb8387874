/*
 * getData returns the reply's data element as a string, read through the base class's getDataObj.
 */
package com.lorlevan.api;

public class BindEmailResponse extends ResponseBase {

	@Override
	public String getData() {
		return super.getDataObj().getAsString();
	}

}
