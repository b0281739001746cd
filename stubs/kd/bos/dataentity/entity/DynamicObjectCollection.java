// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.id.ID;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	/**
	 * @Description 新增一行，行带自己的 id
	 **/
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(null);
		row.set("id", ID.genLongId());
		add(row);
		return row;
	}

	public DynamicObjectCollection copy() {
		DynamicObjectCollection copy = new DynamicObjectCollection();
		forEach(row -> copy.add(row.copy()));
		return copy;
	}
}
