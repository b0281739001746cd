// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

	private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 8);

	public static long genLongId() {
		return NEXT.incrementAndGet();
	}
}
