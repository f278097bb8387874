/*
 * Reply to an email unbind; getData returns the Data element as a string after a successful parse.
 */
package com.lorlevan.api;

public class UnbindEmailResponse extends ResponseBase {
	@Override
	public String getData() {
		return super.getDataObj().getAsString();
	}
}
