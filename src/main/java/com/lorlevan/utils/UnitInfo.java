/*
 * Plain data holder with public mutable fields and no logic; AuthStatus is the only numeric field.
 */
package com.lorlevan.utils;

/**
 * One unit (house) bound to the current user, from GetUnitListForCurrentUser.
 */
public class UnitInfo {
	public int AuthStatus;
	public String AuthDateStart;
	public String EndDateStart;
	public String PropertyTitle;
	public String CommunityTitle;
	public String BuildingTitle;
	public String UnitId;
	public String UnitTitle;
	public String HouseId;
	public String HouseNum;
}
