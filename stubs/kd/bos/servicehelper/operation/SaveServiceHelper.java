// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

	/**
	 * @Description 保存到实体所在的表，没有 id 的记录先取一个新 id
	 **/
	public static void save(DynamicObject[] records) {
		for (DynamicObject record : records) {
			if(record.getPkValue() == null) {
				record.set("id", ID.genLongId());
			}
			Map<Object, DynamicObject> table = BusinessDataServiceHelper.table(record.getDataEntityType());
			TXHandle.remember(table, record.getPkValue());
			table.put(record.getPkValue(), record.copy());
		}
	}
}
