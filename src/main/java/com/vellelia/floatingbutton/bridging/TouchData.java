/*
 * Plain holder for one touch point's X and Y coordinates as floats.
 */
package com.vellelia.floatingbutton.bridging;

public class TouchData {
	public float X;
	public float Y;
}
