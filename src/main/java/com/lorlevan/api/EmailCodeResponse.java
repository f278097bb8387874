/*
 * Wraps the email-code reply, whose data field getData returns as a plain string.
 */
package com.lorlevan.api;

public class EmailCodeResponse extends ResponseBase {
    public EmailCodeResponse() {
        super();
    }

    @Override
    public String getData() {
        return super.getDataObj().getAsString();
    }
}
