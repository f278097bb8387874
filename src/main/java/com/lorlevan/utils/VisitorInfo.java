/*
 * Plain data holder with public mutable fields and no logic; the dates are kept as strings.
 */
package com.lorlevan.utils;

/**
 * One visitor registered by the user, from GetVisitorsByUserId.
 */
public class VisitorInfo {
	public int id;
	public String visitorId;
	public String masterId;
	public String unitId;
	public String houseId;
	public String name;
	public String mobile;
	public String remark;
	public String startDateStr;
	public String endDateStr;
	public String addDateStr;
}
