/*
 * Usage-report reply whose getData returns the JSON text of the data element rather than reading
 * it as a string.
 */
package com.lorlevan.api;

public class ReportUsageResponse extends ResponseBase {
	@Override
	public String getData() {
		return super.getDataObj().toString();
	}
	
}
