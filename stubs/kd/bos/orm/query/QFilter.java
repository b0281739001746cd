// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 过滤条件："=" 或 "in"（值为数组或集合），属性可带点号经引用记录取值
 **/
public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public boolean test(DynamicObject record) {
		Object current = record;
		for (String name : property.split("\\.")) {
			current = current instanceof DynamicObject ? ((DynamicObject) current).get(name) : null;
		}
		if("=".equals(cp)) {
			return Objects.equals(current, value);
		}
		Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
		return values.contains(current);
	}
}
