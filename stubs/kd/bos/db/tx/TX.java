// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.db.tx;

public class TX {

	public static TXHandle requiresNew() {
		return new TXHandle();
	}
}
