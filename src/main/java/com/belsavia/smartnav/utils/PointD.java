/*
 * Mutable double pair; route code keeps latitude in x, longitude in y.
 */
package com.belsavia.smartnav.utils;

public class PointD {
	public double x;
	public double y;
	
	public PointD(double _x, double _y) {
		x = _x;
		y = _y;
	}
}
