// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadPools {

	private static final Map<String, ThreadPool> POOLS = new ConcurrentHashMap<>();

	public static ThreadPool getOrCreateFixedThreadPool(String name, int size) {
		return POOLS.computeIfAbsent(name, n -> new ThreadPool(size));
	}
}
