// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.db.tx;

/**
 * @Description 事务句柄：内存中的数据没有事务，回滚与关闭都不做事
 **/
public class TXHandle implements AutoCloseable {

	public void markRollback() {
	}

	@Override
	public void close() {
	}
}
