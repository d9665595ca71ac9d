// Stand-in for the jPCT-AE 3D engine, which is not rebuilt: only the members that DjscActivity calls.
package com.threed.jpct.util;

public class MemoryHelper {
	/** Nothing to compact: the stand-in holds no native memory. */
	public static void compact() {
	}
}
