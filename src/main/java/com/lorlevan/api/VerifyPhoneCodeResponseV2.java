/*
 * Reply to the v2 phone-code check; getData returns getDataObj() read through getAsString.
 */
package com.lorlevan.api;

public class VerifyPhoneCodeResponseV2  extends ResponseBase{

	public VerifyPhoneCodeResponseV2() {
		super();
	}
	
	 @Override
	 public String getData() {
        return super.getDataObj().getAsString();
    }
}
