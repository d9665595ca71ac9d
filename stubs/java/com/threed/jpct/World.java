// Stand-in for the jPCT-AE 3D engine, which is not rebuilt: only the members that DjscActivity calls.
// The world keeps its objects, lights and camera; rendering does nothing.
package com.threed.jpct;

import java.util.ArrayList;
import java.util.List;

public class World {
	final List<Object3D> objects = new ArrayList<Object3D>();
	final List<Light> lights = new ArrayList<Light>();
	final int[] ambient = new int[3];
	private final Camera camera = new Camera();

	public void setAmbientLight(int red, int green, int blue) {
		ambient[0] = red;
		ambient[1] = green;
		ambient[2] = blue;
	}

	public Camera getCamera() {
		return camera;
	}

	public void addObject(Object3D obj) {
		objects.add(obj);
	}

	public void renderScene(FrameBuffer fb) {
	}

	public void draw(FrameBuffer fb) {
	}
}
