// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * @Description 内存中的数据：表名到 (主键, 记录)；保存与读取都复制记录，读取不按字段列表裁剪
 **/
public class BusinessDataServiceHelper {

	private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

	/**
	 * @Description 实体所在表的记录
	 **/
	public static Map<Object, DynamicObject> table(MainEntityType type) {
		return TABLES.computeIfAbsent(type.getTable(), t -> new ConcurrentHashMap<>());
	}

	/**
	 * @Description 清空所有表（测试之间用）
	 **/
	public static void clear() {
		TABLES.clear();
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return table(EntityMetadataCache.getDataEntityType(entity)).values().stream()
				.filter(d -> Arrays.stream(filters).allMatch(f -> f.test(d))).map(DynamicObject::copy).toArray(DynamicObject[]::new);
	}

	public static DynamicObject[] load(Object[] pks, MainEntityType type) {
		Map<Object, DynamicObject> table = table(type);
		return Arrays.stream(pks).map(table::get).filter(Objects::nonNull).map(DynamicObject::copy).toArray(DynamicObject[]::new);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		DynamicObject record = table(EntityMetadataCache.getDataEntityType(entity)).get(pk);
		return record == null ? null : record.copy();
	}
}
