/*
 * Checks BidingUpCall, which turns the bidding bills of one app into online-bid history with one
 * detail per section. It copies the section files onto the new records and records the run's
 * success under "bid_TenBidingUpdate". The tests cover the field mapping for apps "bid" and
 * "rebm", skipped and failing bills, and a failed file copy. call() runs on the test thread, so
 * results are checked right after it returns.
 */
package kd.scm.bid.business.history.call;

import static kd.scm.bid.business.history.HistoryFixtures.all;
import static kd.scm.bid.business.history.HistoryFixtures.attachments;
import static kd.scm.bid.business.history.HistoryFixtures.bidding;
import static kd.scm.bid.business.history.HistoryFixtures.project;
import static kd.scm.bid.business.history.HistoryFixtures.scheduleState;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BidingUpCallTest {

	@BeforeEach
	void emptyStore() {
		BusinessDataServiceHelper.clear();
	}

	private static void call(String appIdAppName) throws Exception {
		BidingUpCall bidingUpCall = new BidingUpCall();
		bidingUpCall.setAppIdAppName(appIdAppName);
		bidingUpCall.call();
	}

	@Test
	void convertsBiddingIntoOnlineBidHistory() throws Exception {
		// Two sections give one bid whose sectionnamelist joins the names with ";" as "S1;S2", and
		// two details.
		DynamicObject bidding = bidding("ten", project("bid_project", "TECHANDBUSS"), "B", "TENDERED", "S1", "S2");
		call("bid");

		DynamicObject[] bids = all("ten_online_bid");
		assertEquals(1, bids.length);
		DynamicObject bid = bids[0];
		assertEquals("1", bid.get("ishistory"));
		assertEquals("B", bid.get("billstatus"));
		assertEquals("TENDERED", bid.get("tenderstatus"));
		assertEquals("S1;S2", bid.get("sectionnamelist"));
		assertEquals(2, bid.getDynamicObjectCollection("sectionentry").size());
		assertEquals("ZB-B", bid.get("billno"));
		assertEquals("alice", bid.get("creator"));
		assertEquals("2026-01-02", bid.get("auditdate"));
		// Each section's attainvite file is gathered onto the single bid, so two sections give two
		// invite attachments.
		assertEquals(2, attachments("ten_online_bid", bid, "inviteattachment"));

		DynamicObject[] details = all("ten_online_bid_detail");
		assertEquals(2, details.length);
		DynamicObject myTender = bidding.getDynamicObject("mytender");
		for (DynamicObject detail : details) {
			// Details are matched back to the my-tender section rows by section name.
			DynamicObject section = myTender.getDynamicObjectCollection("entry").stream()
					.filter(s -> s.get("sectionname").equals(detail.get("sectionname"))).findFirst().get();
			assertEquals(bid.getPkValue(), detail.get("onlinebidid"));
			assertEquals(myTender.getPkValue(), detail.get("mytenderid"));
			assertEquals(section.getDynamicObject("projectsection").getPkValue().toString(), detail.get("projectsectionid"));
			DynamicObject supplierRow = detail.getDynamicObjectCollection("supplierdetail").get(0);
			assertEquals("cable", supplierRow.get("materialdes"));
			// For app "bid" the supplier row keeps materialdes but not resourceitem.
			assertNull(supplierRow.get("resourceitem"));
			// The attatech, attacommerce and attaother files of the section show up as
			// techattachment, busattachment and otherattachment, one each.
			for (String panel : new String[] { "techattachment", "busattachment", "otherattachment" }) {
				assertEquals(1, attachments("ten_online_bid_detail", detail, panel), panel);
			}
		}
		assertEquals(true, scheduleState("bid_TenBidingUpdate"));
	}

	@Test
	void mapsStatusesDoctypeAndResourceitemForNonBidApp() throws Exception {
		DynamicObject project = project("rebm_project", "BUSSINESS");
		// Stored as status/tenderstatus: A/TENDERED, B/PRETENDERED, X/TENDERED and XX/PRETENDERED,
		// plus B/TENDERED under a project without doctype; the "ten" bill belongs to app "bid" and
		// must not appear.
		bidding("resp", project, "A", "TENDERED", "S1");
		bidding("resp", project, "B", "PRETENDERED", "S1");
		bidding("resp", project, "X", "TENDERED", "S1");
		bidding("resp", project, "XX", "PRETENDERED", "S1");
		bidding("resp", project("rebm_project", null), "B", "TENDERED", "S1");
		bidding("ten", project("bid_project", null), "B", "TENDERED", "S1");
		call("rebm");

		DynamicObject[] bids = all("resp_online_bid");
		String mapped = Arrays.stream(bids).map(b -> b.get("billno") + "=" + b.get("billstatus") + "/" + b.get("tenderstatus") + "/"
				+ b.get("backbidtype") + "/" + b.get("backbidway")).sorted().collect(Collectors.joining(", "));
		// Expected pairs: B/PRETENDERED becomes A/PRETENDERED, X/TENDERED becomes X/UNTENDERED and
		// XX/PRETENDERED becomes XX/TENDERED. The bill stored with status A gets no history row. A
		// project without doctype gives backbidtype TECHANDBUSS and backbidway totaltechnical,
		// while the others take BUSSINESS from their project.
		assertEquals("ZB-B=A/PRETENDERED/BUSSINESS/, ZB-B=B/TENDERED/TECHANDBUSS/totaltechnical, "
				+ "ZB-X=X/UNTENDERED/BUSSINESS/, ZB-XX=XX/TENDERED/BUSSINESS/", mapped);
		for (DynamicObject detail : all("resp_online_bid_detail")) {
			// Unlike app "bid", app "rebm" keeps resourceitem.
			assertEquals("R1", detail.getDynamicObjectCollection("supplierdetail").get(0).get("resourceitem"));
		}
	}

	@Test
	void skipsBiddingWithoutSectionsAndReportsFailureUntilARunSucceeds() throws Exception {
		DynamicObject project = project("bid_project", "TECHANDBUSS");
		// No section names, so this bill has no entry rows.
		DynamicObject broken = bidding("ten", project, "X", "TENDERED");
		bidding("ten", project, "B", "TENDERED", "S1");
		call("bid");
		assertEquals(1, all("ten_online_bid").length);
		assertEquals("ZB-B", all("ten_online_bid")[0].get("billno"));
		// The sectionless bill is skipped while the other is still converted, but the run is
		// recorded as failed.
		assertEquals(false, scheduleState("bid_TenBidingUpdate"));

		// Once the sectionless bill has status A, the next run records success, so a bill with
		// that status no longer makes the run fail.
		broken.set("billstatus", "A");
		SaveServiceHelper.save(new DynamicObject[] { broken });
		call("bid");
		assertEquals(true, scheduleState("bid_TenBidingUpdate"));
	}

	@Test
	void leavesNoRowsOfABiddingWhoseFileCopyFails() throws Exception {
		bidding("ten", project("bid_project", "TECHANDBUSS"), "B", "TENDERED", "S1");
		// Making the file copy throw shows that a bidding's history rows are undone when its copy
		// fails and that the run is recorded as failed.
		BidingUpCall bidingUpCall = new BidingUpCall() {
			@Override
			public void copyFileAndNumber(DynamicObject bidDetailRecord, Object bidingPk, String appId, Object purtSectionId) {
				throw new IllegalStateException("file service unavailable");
			}
		};
		bidingUpCall.setAppIdAppName("bid");
		bidingUpCall.call();
		assertEquals(0, all("ten_online_bid").length);
		assertEquals(0, all("ten_online_bid_detail").length);
		assertEquals(false, scheduleState("bid_TenBidingUpdate"));
	}
}
