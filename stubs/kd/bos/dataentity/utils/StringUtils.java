// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {

	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}
}
