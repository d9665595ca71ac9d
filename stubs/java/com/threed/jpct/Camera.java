// Stand-in for the jPCT-AE 3D engine, which is not rebuilt: only the members that DjscActivity calls.
// The camera only keeps the point it was last aimed at.
package com.threed.jpct;

public class Camera {
	final SimpleVector target = new SimpleVector();

	public void moveCamera(int mode, float distance) {
	}

	public void lookAt(SimpleVector point) {
		target.set(point);
	}
}
