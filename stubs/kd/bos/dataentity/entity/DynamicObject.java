// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.MainEntityType;

/**
 * @Description 一条记录或分录行：字段名到值，主键是 "id" 字段
 **/
public class DynamicObject extends DataEntityBase {

	private final MainEntityType type;
	private final Map<String, Object> fields = new ConcurrentHashMap<>();

	public DynamicObject(MainEntityType type) {
		this.type = type;
	}

	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public Object getPkValue() {
		return get("id");
	}

	public Object get(String name) {
		return fields.get(name);
	}

	public void set(String name, Object value) {
		if(value == null) {
			fields.remove(name);
		} else {
			fields.put(name, value);
		}
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String name) {
		return Boolean.TRUE.equals(get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	/**
	 * @Description 分录：从未设置过的分录返回一个空集合，并保留之后新增的行
	 **/
	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) fields.computeIfAbsent(name, k -> new DynamicObjectCollection());
	}

	/**
	 * @Description 复制记录与它的分录行，引用的其他记录不复制
	 **/
	public DynamicObject copy() {
		DynamicObject copy = new DynamicObject(type);
		fields.forEach((name, value) -> copy.fields.put(name, value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).copy() : value));
		return copy;
	}
}
