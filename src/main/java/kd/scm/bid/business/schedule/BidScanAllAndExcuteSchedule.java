/*
 * Keeps one isexcute record per job key in bid_schedulestate. The update looks the key up by
 * number, reuses the first match or creates a new record, then saves it, so repeated calls
 * overwrite the stored flag rather than add records.
 */
package kd.scm.bid.business.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

// 定时任务的执行状态
public class BidScanAllAndExcuteSchedule {

	public static final String SCHEDULE_STATE = "bid_schedulestate";

	/**
	 * @Description 记录定时任务是否执行成功，每个任务标识一条记录
	 **/
	public void updateScheduleState(String key, boolean isexcute) {
		DynamicObject[] states = BusinessDataServiceHelper.load(SCHEDULE_STATE, "id,number,isexcute", new QFilter[] { new QFilter("number", "=", key) });
		// If several records share the key, only the first loaded one is updated.
		DynamicObject state = states.length > 0 ? states[0] : new DynamicObject(EntityMetadataCache.getDataEntityType(SCHEDULE_STATE));
		state.set("number", key);
		state.set("isexcute", isexcute);
		SaveServiceHelper.save(new DynamicObject[] { state });
	}
}
