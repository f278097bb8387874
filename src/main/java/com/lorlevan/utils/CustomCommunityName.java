/*
 * Pairs a community's UUID string with the name to show for it, as two public fields with no
 * checks.
 */
package com.lorlevan.utils;

/**
 * A community name the user gave in place of the server's title.
 */
public class CustomCommunityName {
	public String mCommunityUUID;
	public String mCustomName;
}
