// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

	public static void delete(String entity, QFilter[] filters) {
		Map<Object, DynamicObject> table = BusinessDataServiceHelper.table(EntityMetadataCache.getDataEntityType(entity));
		for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id", filters)) {
			TXHandle.remember(table, record.getPkValue());
			table.remove(record.getPkValue());
		}
	}
}
