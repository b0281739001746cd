// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 事务句柄：打开期间记下本线程对内存表的改动，标记回滚后在关闭时倒序撤销；嵌套的新事务各自提交或回滚
 **/
public class TXHandle implements AutoCloseable {

	private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);
	private final Deque<Runnable> undo = new ArrayDeque<>();
	private boolean rollback;

	TXHandle() {
		OPEN.get().push(this);
	}

	/**
	 * @Description 表中这个主键的记录将被改动：在本线程最内层的事务里记下现在的记录，回滚时放回
	 **/
	public static void remember(Map<Object, DynamicObject> table, Object pk) {
		TXHandle h = OPEN.get().peek();
		if(h != null) {
			DynamicObject before = table.get(pk);
			h.undo.push(() -> {
				if(before == null) {
					table.remove(pk);
				} else {
					table.put(pk, before);
				}
			});
		}
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		OPEN.get().remove(this);
		if(rollback) {
			undo.forEach(Runnable::run);
		}
	}
}
