// Stand-in for the jPCT-AE 3D engine, which is not rebuilt: only the members that DjscActivity calls.
package com.threed.jpct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Loader {
	/**
	 * Reads the OBJ text (its "v" and "f" lines, each vertex scaled by scale) and the MTL text (its
	 * "newmtl" lines) and returns them as one object. A missing stream throws.
	 */
	public static Object3D[] loadOBJ(InputStream obj, InputStream mtl, float scale) {
		Object3D o = new Object3D();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(obj, "UTF-8"));
			for (String line; (line = r.readLine()) != null;) {
				String[] t = line.trim().split("\\s+");
				if (t[0].equals("v") && t.length >= 4) {
					o.center.x += Float.parseFloat(t[1]) * scale;
					o.center.y += Float.parseFloat(t[2]) * scale;
					o.center.z += Float.parseFloat(t[3]) * scale;
					o.vertices++;
				} else if (t[0].equals("f")) {
					o.faces++;
				}
			}
			r.close();
			r = new BufferedReader(new InputStreamReader(mtl, "UTF-8"));
			for (String line; (line = r.readLine()) != null;) {
				if (line.trim().startsWith("newmtl")) {
					o.materials++;
				}
			}
			r.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (o.vertices > 0) {
			o.center.x /= o.vertices;
			o.center.y /= o.vertices;
			o.center.z /= o.vertices;
		}
		return new Object3D[] { o };
	}
}
