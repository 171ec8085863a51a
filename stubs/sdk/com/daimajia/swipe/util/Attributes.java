// Stand-in for AndroidSwipeLayout's Attributes: whether one row (Single) or several rows (Multiple) may be open.
package com.daimajia.swipe.util;

public class Attributes {

	public enum Mode {
		Single, Multiple
	}
}
