// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

	public abstract Object getPkValue();
}
