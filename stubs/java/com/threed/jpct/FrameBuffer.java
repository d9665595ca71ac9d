// Stand-in for the jPCT-AE 3D engine, which is not rebuilt: only the members that DjscActivity calls.
// Nothing is drawn: the buffer only keeps its size.
package com.threed.jpct;

import javax.microedition.khronos.opengles.GL10;

public class FrameBuffer {
	final int width;
	final int height;

	public FrameBuffer(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void clear(RGBColor color) {
	}

	public void display() {
	}

	public void dispose() {
	}
}
