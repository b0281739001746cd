/*
 * Flags as history the my-tender records of entity tempAppId + "_mytender" that match the given
 * filter. It loads them, sets ishistory to "1" on each and saves them all in one call. Both
 * setters must be called before call(), which returns null in every case.
 */
package kd.scm.bid.business.history.call;

import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

// 将我的投标数据标记为历史数据
public class MyTenderUpDataCall implements Callable{

	private String tempAppId;
	private QFilter entityIdQFilter;

	public static final String MYTENDER_TABLE_PREFIX = "_mytender";

	@Override
	public Object call() throws Exception {
		// With tempAppId "ten" and filter bidproject.entitytypeid = "rebm_project", for example,
		// only ten_mytender records of rebm projects are loaded.
		DynamicObject[] myTenders = BusinessDataServiceHelper.load(tempAppId + MYTENDER_TABLE_PREFIX, "id,ishistory", new QFilter[] { entityIdQFilter });
		// When no record matches, nothing is saved.
		if(myTenders == null || myTenders.length == 0) {
			return null;
		}
		for (DynamicObject myTender : myTenders) {
			myTender.set("ishistory", "1"); // 历史数据标识
		}
		SaveServiceHelper.save(myTenders);
		return null;
	}

	public void setTempAppId(String tempAppId) {
		this.tempAppId = tempAppId;
	}

	public void setEntityIdQFilter(QFilter entityIdQFilter) {
		this.entityIdQFilter = entityIdQFilter;
	}
}
