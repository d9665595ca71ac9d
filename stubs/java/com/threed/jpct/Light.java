// Stand-in for the jPCT-AE 3D engine, which is not rebuilt: only the members that DjscActivity calls.
package com.threed.jpct;

public class Light {
	final SimpleVector position = new SimpleVector();
	final float[] intensity = new float[3];

	public Light(World world) {
		world.lights.add(this);
	}

	public void setIntensity(float red, float green, float blue) {
		intensity[0] = red;
		intensity[1] = green;
		intensity[2] = blue;
	}

	public void setPosition(SimpleVector pos) {
		position.set(pos);
	}
}
