// Stand-in for the jPCT-AE 3D engine, which is not rebuilt: only the members that DjscActivity calls.
package com.threed.jpct;

public class Logger {
	public static void log(String msg) {
		System.out.println(msg);
	}
}
