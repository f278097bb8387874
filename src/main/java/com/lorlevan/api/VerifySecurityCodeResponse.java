/*
 * Reply to the V1 security-code check; getData returns getDataObj() read through getAsString.
 */
package com.lorlevan.api;

public class VerifySecurityCodeResponse  extends ResponseBase{

	public VerifySecurityCodeResponse() {
		super();
	}

	 @Override
	 public String getData() {
        return super.getDataObj().getAsString();
    }
}
