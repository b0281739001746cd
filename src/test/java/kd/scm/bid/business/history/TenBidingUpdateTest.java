/*
 * Checks the history update app by app. Each run removes that app's old online-bid history and
 * writes one bid with one detail per section. It also flags that app's my-tenders as history,
 * leaves other apps alone and yields the same counts when run again. A second test drives
 * MyTenderUpDataCall directly with a filter. Each test starts from emptied record tables, and
 * run() waits for the update's pool so the checks see finished work.
 */
package kd.scm.bid.business.history;

import static kd.scm.bid.business.history.HistoryFixtures.bidding;
import static kd.scm.bid.business.history.HistoryFixtures.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.bid.business.history.call.MyTenderUpDataCall;

class TenBidingUpdateTest {

	/**
	 * Attachment panels are not cleared, but their keys hold record ids, which are new in every
	 * test.
	 */
	@BeforeEach
	void emptyStore() {
		BusinessDataServiceHelper.clear();
	}

	/**
	 * Builds an old history bid for the project with one detail linked by onlinebidid, so its
	 * removal shows in both counts.
	 */
	private static DynamicObject oldHistory(DynamicObject project) {
		DynamicObject bid = new DynamicObject(EntityMetadataCache.getDataEntityType("ten_online_bid"));
		bid.set("ishistory", "1");
		bid.set("bidproject", project);
		SaveServiceHelper.save(new DynamicObject[] { bid });
		DynamicObject detail = new DynamicObject(EntityMetadataCache.getDataEntityType("ten_online_bid_detail"));
		detail.set("onlinebidid", bid.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { detail });
		return bid;
	}

	private static void run(String app) throws Exception {
		new TenBidingUpdate().historyUpdateBusiness(app);
		// A failure in any submitted task is thrown from this wait and fails the test.
		ThreadPools.getOrCreateFixedThreadPool("TenBidingUpdate", 10).awaitTasks();
	}

	/**
	 * @Description 某个应用的投标历史：主单数与它们的明细数
	 **/
	private static String history(String app) {
		// History is counted by project type, for example app "bid" selects bids whose project has
		// entitytypeid "bid_project".
		DynamicObject[] bids = BusinessDataServiceHelper.load("ten_online_bid", "id", new QFilter[] { new QFilter("bidproject.entitytypeid", "=", app + "_project") });
		Object[] ids = Arrays.stream(bids).map(DynamicObject::getPkValue).toArray();
		// Details are counted only among the selected bids, for example the untouched old rebm
		// history gives "1 bids, 1 details".
		return bids.length + " bids, " + BusinessDataServiceHelper.load("ten_online_bid_detail", "id", new QFilter[] { new QFilter("onlinebidid", "in", ids) }).length + " details";
	}

	private static Object ishistory(DynamicObject myTender) {
		// Reads the saved record, so the flag reflects what the job stored, not the fixture object
		// held in memory.
		return BusinessDataServiceHelper.loadSingle(myTender.getPkValue(), myTender.getDataEntityType().getTable()).get("ishistory");
	}

	@Test
	void regeneratesHistoryOfEachAppAndKeepsItsCountOnASecondRun() throws Exception {
		DynamicObject bidProject = project("bid_project", "TECHANDBUSS");
		DynamicObject rebmProject = project("rebm_project", "TECHANDBUSS");
		DynamicObject oldBid = oldHistory(bidProject);
		DynamicObject oldRebm = oldHistory(rebmProject);
		// Prefix "ten" serves app "bid" and "resp" serves app "rebm"; two sections here and three
		// below set the expected detail counts 2 and 3.
		DynamicObject bidTender = bidding("ten", bidProject, "B", "TENDERED", "S1", "S2").getDynamicObject("mytender");
		DynamicObject rebmTender = bidding("resp", rebmProject, "B", "TENDERED", "S1", "S2", "S3").getDynamicObject("mytender");

		// Running "bid" must replace only bid history: the old bid record is gone, the old rebm
		// one remains, and only bidTender is flagged.
		run("bid");
		assertEquals(null, BusinessDataServiceHelper.loadSingle(oldBid.getPkValue(), "ten_online_bid"));
		assertNotNull(BusinessDataServiceHelper.loadSingle(oldRebm.getPkValue(), "ten_online_bid"));
		assertEquals("1 bids, 2 details", history("bid"));
		assertEquals("1 bids, 1 details", history("rebm"));
		assertEquals("1", ishistory(bidTender));
		assertEquals(null, ishistory(rebmTender));

		run("rebm");
		assertEquals(null, BusinessDataServiceHelper.loadSingle(oldRebm.getPkValue(), "ten_online_bid"));
		assertEquals("1 bids, 3 details", history("rebm"));
		assertEquals("1", ishistory(rebmTender));

		// A repeated run of either app keeps one bid per bidding, so the history it wrote before
		// is replaced, not added to.
		run("bid");
		run("rebm");
		assertEquals("1 bids, 2 details", history("bid"));
		assertEquals("1 bids, 3 details", history("rebm"));
	}

	@Test
	void myTenderUpDataCallMarksOnlyMyTendersOfTheFilteredProjectType() throws Exception {
		// Both my-tenders use prefix "ten" and so share one entity; only the filter on the project
		// type separates them.
		DynamicObject bidTender = bidding("ten", project("bid_project", null), "B", "TENDERED", "S1").getDynamicObject("mytender");
		DynamicObject rebmTender = bidding("ten", project("rebm_project", null), "B", "TENDERED", "S1").getDynamicObject("mytender");
		MyTenderUpDataCall call = new MyTenderUpDataCall();
		call.setTempAppId("ten");
		call.setEntityIdQFilter(new QFilter("bidproject.entitytypeid", "=", "rebm_project"));
		call.call();
		assertEquals(null, ishistory(bidTender));
		assertEquals("1", ishistory(rebmTender));
	}
}
