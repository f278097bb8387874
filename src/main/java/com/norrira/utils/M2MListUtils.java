/*
 * Null-tolerant membership test that scans the list linearly and matches by reference or by
 * equals.
 */
package com.norrira.utils;

import java.util.List;

public class M2MListUtils
{
	/**
	 * True when an element equal to obj (or the same object) is in the list.
	 */
	public static <T> boolean objectInList(List<T> list, T obj)
	{
		if (list == null)
			return false;
		for (T item : list)
		{
			// The reference check lets a null obj match a null element, because equals is only
			// ever called on non-null items.
			if (item == obj || (item != null && item.equals(obj)))
				return true;
		}
		return false;
	}
}
