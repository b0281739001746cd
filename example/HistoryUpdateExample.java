/*
 * Sets up one small case for app "bid": a bid project with doctype TECHANDBUSS, a my-tender and a
 * bidding bill with sections S1 and S2, and an older history online bid with one detail under the
 * same project. It also attaches an invite file and a tech file to the bidding under section S1's
 * keys. It then starts the history update and waits for the "TenBidingUpdate" pool to finish what
 * was submitted, because the results are read only after that wait. The printout covers the
 * rebuilt online bids and details with their attachment counts, the my-tender's ishistory flag and
 * the isexcute value stored under "bid_TenBidingUpdate".
 */
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.bid.business.history.TenBidingUpdate;

// Does the platform's part: stores a little input, runs the scheduled job for app "bid", waits and prints what came back.
public class HistoryUpdateExample {

	public static void main(String[] args) throws Exception {
		DynamicObject project = record("bid_project");
		// The history queries in the tests match bidproject.entitytypeid against app + "_project",
		// so this value ties the project to app "bid".
		project.set("entitytypeid", "bid_project");
		project.set("doctype", "TECHANDBUSS");
		DynamicObject myTender = record("ten_mytender");
		myTender.set("bidproject", project);
		myTender.set("tenderstatus", "TENDERED");
		DynamicObject bidding = record("ten_bidding");
		bidding.set("billno", "ZB-001");
		bidding.set("billstatus", "B");
		bidding.set("bidproject", project);
		bidding.set("mytender", myTender);
		bidding.set("creator", "alice");
		for (String name : new String[] { "S1", "S2" }) {
			// Each my-tender entry row pairs a section name with a new row of the project's
			// bidsection entry; the tests match details to these rows by sectionname and expect
			// the bidsection row's pk, as a string, in projectsectionid.
			DynamicObject section = myTender.getDynamicObjectCollection("entry").addNew();
			section.set("sectionname", name);
			section.set("projectsection", project.getDynamicObjectCollection("bidsection").addNew());
			DynamicObject row = bidding.getDynamicObjectCollection("entry").addNew();
			row.set("sectionname", name);
			row.set("tenderprice", 1000);
			// The tests expect these supplier rows to be carried over to the matching detail's
			// supplierdetail entry.
			row.getDynamicObjectCollection("supplierdetail").addNew().set("materialdes", "cable " + name);
		}
		// This is an older history record of the same project; the tests expect it to be deleted
		// and replaced when app "bid" is run.
		DynamicObject oldBid = record("ten_online_bid");
		oldBid.set("ishistory", "1");
		oldBid.set("bidproject", project);
		// Saving gives each of these records an id; oldDetail can only be linked after this save,
		// because oldBid has no pk before it.
		SaveServiceHelper.save(new DynamicObject[] { project, myTender, bidding, oldBid });
		DynamicObject oldDetail = record("ten_online_bid_detail");
		oldDetail.set("onlinebidid", oldBid.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { oldDetail });
		// Panel keys are a panel prefix plus the pk of the my-tender section row, so here only S1
		// gets files: one invite file and one tech file.
		Object s1 = myTender.getDynamicObjectCollection("entry").get(0).getPkValue();
		AttachmentServiceHelper.upload("ten_bidding", bidding.getPkValue(), "attainvite" + s1, Collections.singletonList(Collections.singletonMap("name", "invite.pdf")));
		AttachmentServiceHelper.upload("ten_bidding", bidding.getPkValue(), "attatech" + s1, Collections.singletonList(Collections.singletonMap("name", "tech.pdf")));

		new TenBidingUpdate().historyUpdateBusiness("bid");
		// Must follow the call above, since the wait only covers tasks that were already
		// submitted; an exception thrown by a task comes out here.
		ThreadPools.getOrCreateFixedThreadPool("TenBidingUpdate", 10).awaitTasks();

		for (DynamicObject bid : all("ten_online_bid")) {
			System.out.println("ten_online_bid " + bid.get("billno") + ": billstatus " + bid.get("billstatus") + ", tenderstatus " + bid.get("tenderstatus")
					+ ", sectionnamelist " + bid.get("sectionnamelist") + ", inviteattachment " + count("ten_online_bid", bid, "inviteattachment"));
		}
		for (DynamicObject detail : all("ten_online_bid_detail")) {
			System.out.println("ten_online_bid_detail " + detail.get("sectionname") + ": supplierdetail " + detail.getDynamicObjectCollection("supplierdetail").size()
					+ ", techattachment " + count("ten_online_bid_detail", detail, "techattachment") + ", busattachment " + count("ten_online_bid_detail", detail, "busattachment")
					+ ", otherattachment " + count("ten_online_bid_detail", detail, "otherattachment"));
		}
		System.out.println("ten_mytender ishistory: " + BusinessDataServiceHelper.loadSingle(myTender.getPkValue(), "ten_mytender").get("ishistory"));
		// Takes the first matching state record, so this throws if the job stored no state under
		// that key.
		System.out.println("bid_TenBidingUpdate isexcute: " + BusinessDataServiceHelper.load("bid_schedulestate", "isexcute",
				new QFilter[] { new QFilter("number", "=", "bid_TenBidingUpdate") })[0].get("isexcute"));
	}

	/**
	 * The record has no id until it is saved.
	 */
	private static DynamicObject record(String entity) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}

	/**
	 * An empty filter array matches every record of the entity.
	 */
	private static DynamicObject[] all(String entity) {
		return BusinessDataServiceHelper.load(entity, "*", new QFilter[0]);
	}

	private static int count(String formId, DynamicObject record, String attachKey) {
		return AttachmentServiceHelper.getAttachments(formId, record.getPkValue(), attachKey).size();
	}
}
