// Stand-in for the jPCT-AE 3D engine, which is not rebuilt: only the members that DjscActivity calls.
// A model keeps its vertex, face and material counts, its centre and its pose; nothing is drawn.
package com.threed.jpct;

public class Object3D {
	int vertices;
	int faces;
	int materials;
	final SimpleVector center = new SimpleVector();
	float rotationX;
	float rotationY;
	float scale = 1;
	boolean built;

	public void build() {
		built = true;
	}

	public void strip() {
	}

	public void clearObject() {
		vertices = 0;
		faces = 0;
		built = false;
	}

	public void rotateX(float angle) {
		rotationX += angle;
	}

	public void rotateY(float angle) {
		rotationY += angle;
	}

	public void scale(float factor) {
		scale *= factor;
	}

	public SimpleVector getTransformedCenter() {
		SimpleVector v = new SimpleVector();
		v.x = center.x * scale;
		v.y = center.y * scale;
		v.z = center.z * scale;
		return v;
	}
}
