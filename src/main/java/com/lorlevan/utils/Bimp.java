package com.lorlevan.utils;

/**
 * Shared state of the repair report picture picker.
 */
public class Bimp {
	// number of selected pictures already shown by RepairReportAdapter
	public static int max = 0;
}
