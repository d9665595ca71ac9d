// Stand-in for the jPCT-AE 3D engine, which is not rebuilt: only the members that DjscActivity calls.
package com.threed.jpct;

public class SimpleVector {
	public float x;
	public float y;
	public float z;

	public void set(SimpleVector v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}
}
