/*
 * Builds and saves the input that the history tests convert: projects, a my-tender and its bidding
 * bill, and files on the bidding's attachment panels. It also holds small read helpers over the
 * saved data. The bidding fixture keys every panel by a prefix plus the pk of the my-tender
 * section row, which is where the converted history is expected to find the files.
 */
package kd.scm.bid.business.history;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

// Input stored as the platform holds it, for the tests.
public class HistoryFixtures {

	/**
	 * Each prefix gets one file per section, so a bidding with two sections carries eight files
	 * spread over eight panels.
	 */
	private static final String[] PANELS = { "attainvite", "attatech", "attacommerce", "attaother" };

	public static DynamicObject project(String entitytypeid, String doctype) {
		DynamicObject project = new DynamicObject(EntityMetadataCache.getDataEntityType(entitytypeid));
		project.set("entitytypeid", entitytypeid);
		project.set("doctype", doctype);
		SaveServiceHelper.save(new DynamicObject[] { project });
		return project;
	}

	/**
	 * @Description 存一张我的投标与一张招标单，每个分包名一行，招标单每个面板上各一个附件
	 **/
	public static DynamicObject bidding(String tempAppId, DynamicObject project, String billstatus, String tenderstatus, String... sections) {
		// tempAppId picks the entity family, for example "ten" gives ten_mytender and ten_bidding.
		DynamicObject myTender = new DynamicObject(EntityMetadataCache.getDataEntityType(tempAppId + "_mytender"));
		myTender.set("bidproject", project);
		myTender.set("tenderstatus", tenderstatus);
		DynamicObject bidding = new DynamicObject(EntityMetadataCache.getDataEntityType(tempAppId + "_bidding"));
		// The id is set here because the uploads below use the bidding's pk before the save at the
		// end; without it every panel key would hold a null pk.
		bidding.set("id", ID.genLongId());
		// Bills are told apart by status, for example status "B" gives billno "ZB-B".
		bidding.set("billno", "ZB-" + billstatus);
		bidding.set("billstatus", billstatus);
		bidding.set("bidproject", project);
		bidding.set("mytender", myTender);
		bidding.set("creator", "alice");
		bidding.set("auditdate", "2026-01-02");
		for (String name : sections) {
			DynamicObject section = myTender.getDynamicObjectCollection("entry").addNew();
			section.set("sectionname", name);
			section.set("projectsection", project.getDynamicObjectCollection("bidsection").addNew());
			DynamicObject row = bidding.getDynamicObjectCollection("entry").addNew();
			row.set("sectionname", name);
			DynamicObject supplierRow = row.getDynamicObjectCollection("supplierdetail").addNew();
			supplierRow.set("materialdes", "cable");
			// Tests expect resourceitem R1 to be dropped in the history for app "bid" and kept for
			// "rebm".
			supplierRow.set("resourceitem", "R1");
			for (String panel : PANELS) {
				AttachmentServiceHelper.upload(tempAppId + "_bidding", bidding.getPkValue(), panel + section.getPkValue(),
						Collections.singletonList(Collections.singletonMap("name", panel)));
			}
		}
		// Saved after the loop so the stored copies hold every entry row added above.
		SaveServiceHelper.save(new DynamicObject[] { myTender, bidding });
		return bidding;
	}

	public static DynamicObject[] all(String entity) {
		return BusinessDataServiceHelper.load(entity, "*", new QFilter[0]);
	}

	public static int attachments(String formId, DynamicObject record, String attachKey) {
		return AttachmentServiceHelper.getAttachments(formId, record.getPkValue(), attachKey).size();
	}

	public static Object scheduleState(String key) {
		DynamicObject[] states = BusinessDataServiceHelper.load("bid_schedulestate", "isexcute", new QFilter[] { new QFilter("number", "=", key) });
		// Returns the flag only when exactly one record exists, otherwise text such as "0 states"
		// or "2 states", so an equality check fails when the state is missing or duplicated.
		return states.length == 1 ? states[0].get("isexcute") : states.length + " states";
	}
}
