// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.entity;

public class MainEntityType {

	private final String table;

	MainEntityType(String table) {
		this.table = table;
	}

	public String getTable() {
		return table;
	}
}
