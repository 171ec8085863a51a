// Stand-in for AndroidSwipeLayout's Attributes: the swipe mode (Single: one row open at most).
package com.daimajia.swipe.util;

public class Attributes {

	public enum Mode {
		Single
	}
}
