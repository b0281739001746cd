/*
 * Regenerates online-bid history. It first deletes the history records (ishistory = 1) in
 * ten_online_bid whose project entity type is the given app name plus "_project", together with
 * their detail rows. It then hands the rebuild to two tasks on a shared fixed pool of 10 threads.
 * The method returns as soon as both tasks are submitted and does not wait for them, so the
 * closing log line marks submission, not completion.
 */
package kd.scm.bid.business.history;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.scm.bid.business.history.call.BidingUpCall;
import kd.scm.bid.business.history.call.MyTenderUpDataCall;

/**
 * @Description 从招标历史数据生成投标历史数据并更新
 **/
public class TenBidingUpdate {
	
	/**
	 * Shared by every call. With 10 threads, the two tasks of one call can run at the same time,
	 * and tasks from repeated calls queue behind them.
	 */
	private static final ThreadPool exec = ThreadPools.getOrCreateFixedThreadPool("TenBidingUpdate", 10);
	public void historyUpdateBusiness(String appIdAppName){
		BizLog.log("TenBidingUpdate updata start!");
		DynamicObject[] oldTenBings = BusinessDataServiceHelper.load("ten_online_bid", "id",
				new QFilter[] { new QFilter("ishistory", "=", "1") ,new QFilter("bidproject.entitytypeid", "=",appIdAppName+"_project")});
		if(oldTenBings != null &&oldTenBings.length > 0 ) {
			try {
				 //删掉之前生成的历史数据
				Set<Object> collect = Arrays.stream(oldTenBings).map(load -> load.getPkValue()).collect(Collectors.toSet());
				// Detail rows are deleted before the main rows they point to through onlinebidid.
				// A failure is logged and stops the regeneration, so old and new history are not
				// both kept.
				DeleteServiceHelper.delete("ten_online_bid_detail", new QFilter[] { new QFilter("onlinebidid", "in", collect) });
				DeleteServiceHelper.delete("ten_online_bid", new QFilter[] { new QFilter("id", "in", collect) });
			} catch (Exception e) {
				String message = e.getMessage();
				BizLog.log(message);
				return;
			}
		}
		String tempAppId = "ten";
		QFilter entityIdQFilter = new QFilter("bidproject.entitytypeid", "=", "bid_project");
		// Any app name other than "bid" selects the "resp" prefix and the rebm_project filter. For
		// example, "bid" keeps "ten" and bid_project.
		if(!StringUtils.equals(appIdAppName, "bid")){
			entityIdQFilter = new QFilter("bidproject.entitytypeid", "=", "rebm_project");
			tempAppId = "resp";
		}
		BidingUpCall bidingUpCall = new BidingUpCall();
		bidingUpCall.setAppIdAppName(appIdAppName);
		exec.submit(bidingUpCall);
		MyTenderUpDataCall myTenderUpDataCall = new MyTenderUpDataCall();
		myTenderUpDataCall.setTempAppId(tempAppId);
		myTenderUpDataCall.setEntityIdQFilter(entityIdQFilter);
		exec.submit(myTenderUpDataCall);
		BizLog.log("TenBidingUpdate updata end!");
	}
}
