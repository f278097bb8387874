/*
 * Carries only what the base class parses, and getData returns null here.
 */
package com.lorlevan.api;

public class BindCommunityResponse extends ResponseBase
{

	@Override
	public String getData()
	{
		return null;
	}

}
