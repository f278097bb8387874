/*
 * Two static helpers that change letter case one character at a time, leaving digits, punctuation
 * and other characters as they are. Both log an error and return null for null or empty input.
 */
package com.lorlevan.utils;

import android.util.Log;

public class CaseConversion {
	/** 
	 *  取大写字母，其他不变，返回小写组成的新字符串 输入：转换前的字符串， 输出：转换后小写组成的新字符串 
	 */  
	public static String UpperToLowerConversion(String str_upper)   
	{  
	    StringBuffer sb = null; 
	    String str_lower = null;
	    // An empty string gives null, not an empty string, so callers need a null check either
	    // way.
	    if(str_upper == null || str_upper.isEmpty())
	    {
	    	Log.e("debug","input string is null");
	    	return str_lower;
	    }
	    sb = new StringBuffer();  
	    for(int i=0;i<str_upper.length();i++)  
	    {  
	        char c=str_upper.charAt(i);  
	  
	        // Worked example: "AbC1" becomes "abc1"; only characters that Character.isUpperCase
	        // accepts are changed.
	        if (Character.isUpperCase(c))  
	        {  
	            sb.append(Character.toLowerCase(c));  
	        }  
	        else  
	        {  
	            sb.append(c);  
	        }  
	    }  
	    str_lower = new String(sb);
	    return str_lower;
	}  
	  
	/** 
	 *  取小写字母，其他不变，返回大写组成的新字符串 输入：转换前的字符串， 输出：转换后大写组成的新字符串 
	 */  
	public static String LowerToUpperConversion(String str_lower)   
	{  
	    StringBuffer sb = null;  
	    String str_upper = null;
	    if(str_lower == null || str_lower.isEmpty())
	    {
	    	Log.e("debug","input string is null");
	    	return str_upper;
	    }  
	    sb = new StringBuffer();  
	    for(int i=0;i<str_lower.length();i++)  
	    {  
	        char c=str_lower.charAt(i);  
	  
	        // Worked example: "aB-2" becomes "AB-2"; characters already upper case or not letters
	        // are copied as they are.
	        if (Character.isLowerCase(c))  
	        {  
	            sb.append(Character.toUpperCase(c));  
	        }  
	        else  
	        {  
	            sb.append(c);  
	        }  
	    }  
	    str_upper = new String(sb);
	    return str_upper;
	}  
}
