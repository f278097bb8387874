/*
 * Holds one password entry: its id, password text and comment, as public fields.
 */
package com.lorlevan.utils;

public class PassWord {
	public int mPasswdId;
	public String mPasswd;
	public String mComment;
	public PassWord(int passwd_id, String passwd, String comment){
		mPasswdId = passwd_id;
		mPasswd = passwd;
		mComment = comment;
	}
}
