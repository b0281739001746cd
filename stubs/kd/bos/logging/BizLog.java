// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.logging;

public class BizLog {

	public static void log(String message) {
		System.err.println(message);
	}
}
