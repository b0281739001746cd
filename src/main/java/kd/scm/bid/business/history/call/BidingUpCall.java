/*
 * Converts bidding bills in the B, X or XX states into history online-bid records, with one main
 * record per bill and one detail record per bill entry row. call() loads the bills and their
 * projects, then runs makeMainInfo and makeDetailInfo for each bill inside that bill's own new
 * transaction. Those helpers save each record once, so its id exists before attachments are copied
 * onto it, and call() saves the records again in batches to persist the fields set afterwards.
 * appIdAppName must be set before call(), because it picks the project entity, the resourceitem
 * copy and the schedule key.
 */
package kd.scm.bid.business.history.call;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.business.schedule.BidScanAllAndExcuteSchedule;

// 将招标单数据转换为在线投标历史数据
public class BidingUpCall implements Callable{
	
	/**
	 * When unset it does not equal "bid", so call() takes the "resp" branch.
	 */
	private String appIdAppName;
	
	/**
	 * Suffixes joined to "ten" or "resp" to name entities. For example, "ten" + "_bidding" gives
	 * ten_bidding, and NEW_BIDDEFAIL_PREFIX names the detail entity.
	 */
	public static final String BIDING_TALBE_PREFIX = "_bidding";
	public static final String NEW_BIDMAIN_PREFIX = "_online_bid";
	public static final String NEW_BIDDEFAIL_PREFIX = "_online_bid_detail";
	
	@Override
	public Object call() throws Exception {
		// Cleared when any bill fails and then passed to the schedule, so a single failure marks
		// the whole run as unsuccessful.
		boolean isexcuteFlag = true;
		String tempAppId = "ten";
		QFilter entityIdQFilter = new QFilter("bidproject.entitytypeid", "=", "bid_project");
		if(!StringUtils.equals(appIdAppName, "bid")){
			entityIdQFilter = new QFilter("bidproject.entitytypeid", "=", "rebm_project");
			tempAppId = "resp";
		}
		// Only bills in these three states are converted. makeMainInfo maps B to B/TENDERED or
		// A/PRETENDERED, X to X/UNTENDERED and XX to XX/TENDERED.
		QFilter billstatusQFilter = new QFilter("billstatus", "in", new String[] { "B","X","XX"});
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(tempAppId + BIDING_TALBE_PREFIX, "fid", new QFilter[] { entityIdQFilter,
				billstatusQFilter });
		if(dynamicObjects == null || dynamicObjects.length == 0) {
			return null;
		}
		// 拿到招标单
		Object[] collect = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toSet()).toArray();
		// The first load fetched only ids, so the bills are reloaded here with the full entity
		// type to make entries, bidproject and mytender available.
		MainEntityType bidMainType = EntityMetadataCache.getDataEntityType(tempAppId + BIDING_TALBE_PREFIX);
		DynamicObject[] oldTenBings = BusinessDataServiceHelper.load(collect, bidMainType);
		Object[] bidprojects = Arrays.stream(oldTenBings).map(d -> d.getDynamicObject("bidproject").getPkValue()).collect(Collectors.toSet()).toArray();
		bidMainType = EntityMetadataCache.getDataEntityType(appIdAppName + "_project");
		DynamicObject[] bidprojecArr = BusinessDataServiceHelper.load(bidprojects, bidMainType);
		// Keyed by the project pk as a string, so makeMainInfo can find each bill's project
		// without loading it again.
		Map<String, DynamicObject> bidprojectMap = Arrays.stream(bidprojecArr).collect(Collectors.toMap(d -> d.getPkValue().toString(), d -> d));
		List<DynamicObject> newMainData = new ArrayList<DynamicObject>(110); 
		List<DynamicObject> newDetailData = new ArrayList<DynamicObject>(110);
		for (DynamicObject oldTenBing : oldTenBings) {
			// Each record is built in its own transaction, so a record that fails leaves none of
			// the rows saved while it was built.
			TXHandle h = TX.requiresNew();
			try{
				DynamicObject newBidingData = makeMainInfo(oldTenBing, tempAppId, bidprojectMap);
				List<DynamicObject> detailInfoList = makeDetailInfo(newBidingData, oldTenBing, tempAppId);
				newMainData.add(newBidingData);
				newDetailData.addAll(detailInfoList);
				// Flushes once the batch passes 100 bills: on the 101st main record both lists are
				// saved and cleared. This save re-persists records the helpers already saved,
				// adding the creator, audit and link fields set after their first save.
				if(newMainData.size() > 100) {
					SaveServiceHelper.save(newMainData.toArray(new DynamicObject[0]));
					SaveServiceHelper.save(newDetailData.toArray(new DynamicObject[0]));
					newMainData.clear();
					newDetailData.clear();
				}
			} catch(Throwable e) {
				String message = e.getMessage();
				h.markRollback();
				BizLog.log(message);
				isexcuteFlag = false;
			} finally {
				h.close();
			}
		}
		// Saves the last partial batch. These saves run after every per-bill transaction has been
		// closed.
		if(newMainData.size() > 0) {
			SaveServiceHelper.save(newMainData.toArray(new DynamicObject[0]));
		}
		if(newDetailData.size() > 0) {
			SaveServiceHelper.save(newDetailData.toArray(new DynamicObject[0]));
		}
		// 更新定时任务的状态
		new BidScanAllAndExcuteSchedule().updateScheduleState(appIdAppName+"_TenBidingUpdate", isexcuteFlag);
		return null;
	}
	/**
	 * @Description 构建投标历史对象的主体
	 **/
	public DynamicObject makeMainInfo(DynamicObject biding, String appId, Map<String, DynamicObject> bidprojectMap) {
		// Builds the main history record for one bill, saves it, copies invitation attachments to
		// it, then sets audit fields that reach the database only through the caller's later save.
		MainEntityType bidMainType = EntityMetadataCache.getDataEntityType(appId+NEW_BIDMAIN_PREFIX);
		DynamicObject bidMainRecord = new DynamicObject(bidMainType);
		// 提前设置Id
		long genLongId = ID.genLongId();
		// The id is set before the save so that attachments can be copied to genLongId right after
		// it.
		bidMainRecord.set("id", genLongId);
		bidMainRecord.set("ishistory", "1"); // 历史数据标识
		DynamicObject bidprojectF7 = biding.getDynamicObject("bidproject"); // 项目信息
		DynamicObject bidproject = bidprojectMap.get(bidprojectF7.getPkValue().toString());
		// Projects missing from the preloaded map are loaded one at a time: bid_project for the
		// "ten" prefix, rebm_project otherwise.
		if(bidproject == null) {
			if(StringUtils.equals("ten", appId)){
				bidproject = BusinessDataServiceHelper.loadSingle(bidprojectF7.getPkValue(), "bid_project");
			} else {
				bidproject = BusinessDataServiceHelper.loadSingle(bidprojectF7.getPkValue(), "rebm_project");
			}
		}
		DynamicObject supplier = biding.getDynamicObject("supplier"); // 供应商
		String billstatus = biding.getString("billstatus");
		DynamicObject mytender = biding.getDynamicObject("mytender"); // 我的投标
		// The bill holds only a reference, so the full my-tender bill is loaded for its status,
		// entry rows and dates.
		mytender = BusinessDataServiceHelper.loadSingle(mytender.getPkValue(), appId + "_mytender");
		String tenderBillStatus = mytender.getString("tenderstatus");
		// 根据招标单状态和我的投标状态确定单据状态与投标状态
		if(StringUtils.equals(billstatus, "A")) {
			// Example: a bill in A whose tender is TENDERED becomes B/TENDERED. A bill in A with
			// any other tender status becomes A/PRETENDERED.
			if(StringUtils.equals(tenderBillStatus, "TENDERED")) {
				bidMainRecord.set("billstatus", "B");
				bidMainRecord.set("tenderstatus", "TENDERED");
			} else {
				bidMainRecord.set("billstatus", "A");
				bidMainRecord.set("tenderstatus", "PRETENDERED");
			}
		} else if(StringUtils.equals(billstatus, "B") || StringUtils.equals(billstatus, "C")) {
			if(StringUtils.equals(tenderBillStatus,"PRETENDERED")){
				bidMainRecord.set("billstatus", "A");
				bidMainRecord.set("tenderstatus", "PRETENDERED");
			} else {
				bidMainRecord.set("billstatus", "B");
				bidMainRecord.set("tenderstatus", "TENDERED");
			}
		} else if(StringUtils.equals(billstatus, "X")) {
			bidMainRecord.set("billstatus", "X");
			bidMainRecord.set("tenderstatus", "UNTENDERED");
		} else {
			bidMainRecord.set("billstatus", "XX");
			bidMainRecord.set("tenderstatus", "TENDERED");
		}
		bidMainRecord.set("bidproject", bidprojectF7);
		bidMainRecord.set("supplier", supplier);
		// The mytender field takes an object of the _mytender_f7 entity, loaded by the same pk
		// parsed as a long.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(mytender.getPkValue().toString()), appId + "_mytender_f7");
		bidMainRecord.set("mytender",dynamicObject);
		bidMainRecord.set("billno", biding.get("billno"));
		bidMainRecord.set("rounds", biding.get("rounds"));
		bidMainRecord.set("listrounds", biding.get("listrounds"));
		bidMainRecord.set("sourcebillid", biding.get("sourcebillid"));		// 源单id
		bidMainRecord.set("bidpublishid", biding.get("bidpublishid")); // 关联招标发布
		bidMainRecord.set("revokebidnumber", biding.get("revokebidnumber")); // 撤回投标次数
		// Bills in B take the tender's modifytime as the bid date. Bills in every other state take
		// its auditdate.
		if(StringUtils.equals(billstatus, "B")) {
			// 成交的日期
			bidMainRecord.set("biddate", mytender.get("modifytime"));
		} else {
			// 投标日期
			bidMainRecord.set("biddate", mytender.get("auditdate"));
		}
		String doctype = bidproject.getString("doctype"); // 投标文件类型
		// Only doctype BUSSINESS yields a blank backbidway. Any other value, including null,
		// yields totaltechnical with TECHANDBUSS.
		if(StringUtils.equals(doctype, "BUSSINESS")) {
			bidMainRecord.set("backbidway", "");
			bidMainRecord.set("backbidtype", "BUSSINESS");
		} else {
			bidMainRecord.set("backbidway", "totaltechnical");
			bidMainRecord.set("backbidtype", "TECHANDBUSS");
		}
		// 获得分包名称
		StringBuilder sectionNameBuild = new StringBuilder();
		// 我的投标的F7分包
		DynamicObjectCollection bidsection = mytender.getDynamicObjectCollection("entry");
		DynamicObjectCollection sectionentry = bidMainRecord.getDynamicObjectCollection("sectionentry");
		boolean enablemultisection = bidproject.getBoolean("enablemultisection");
		// Each my-tender section becomes a sectionentry row carrying the bill status, the
		// project's multi-section flag and the current-round mark.
		for (DynamicObject row : bidsection) {
			String sectionname = row.getString("sectionname");
			sectionNameBuild.append(sectionname).append(';');
			DynamicObject newSectionRow = sectionentry.addNew();
			newSectionRow.set("projectsectionid", row.getDynamicObject("projectsection").getPkValue().toString());
			newSectionRow.set("sectionname", sectionname);
			newSectionRow.set("sectionstatus", billstatus);
			newSectionRow.set("enablemultisection", enablemultisection);
			newSectionRow.set("currentroundflag", Boolean.TRUE);
		}
		// Drops the trailing separator: sections A and B build "A;B;" and store "A;B".
		String substring = sectionNameBuild.substring(0, sectionNameBuild.length() - 1);
		bidMainRecord.set("sectionnamelist", substring);
		// Saved here, before attachments are copied, so the record with genLongId exists when
		// files are attached to it.
		SaveServiceHelper.save(new DynamicObject[]{bidMainRecord});
		// 邀标附件copy（保存后id有了再copy）
		DynamicObjectCollection entry = mytender.getDynamicObjectCollection("entry");
		Object pkValue = biding.getPkValue();
		String attachment = "";
		StringBuilder sb = new StringBuilder();
		// For each section the key is "attainvite" plus the section row pk. Files are copied only
		// if the bill has attachments under that key.
		for (DynamicObject section : entry) {
			sb.setLength(0);
			sb.append("attainvite");
			sb.append(section.getPkValue());
			attachment = sb.toString();
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(appId + "_bidding", pkValue, attachment);
			if (attachments != null && attachments.size() > 0) {
				BidFileHelper.copyFileFromAToB(appId + "_bidding", pkValue, attachment,appId + "_online_bid"
						, genLongId,"inviteattachment");//邀标附件
			}
		}
		// 创建人修改人等日期拷贝
		bidMainRecord.set("modifier", biding.get("modifier"));
		// These fields are set after the save, so they reach the database only through the batch
		// save in call().
		bidMainRecord.set("auditdate", biding.get("auditdate"));
		bidMainRecord.set("createtime", biding.get("createtime"));
		bidMainRecord.set("modifytime", biding.get("modifytime"));
		bidMainRecord.set("creator", biding.get("creator"));
		bidMainRecord.set("auditor", biding.get("auditor"));
		return bidMainRecord;
	}

	/**
	 * @Description 构建投标历史对象的明细
	 **/
	public List<DynamicObject> makeDetailInfo(DynamicObject newMainBiding, DynamicObject biding, String appId) {
		List<DynamicObject> newDetailList = new ArrayList<>(); // 需要保存的明细集合
		DynamicObjectCollection oldBidingEntry = biding.getDynamicObjectCollection("entry");	// 原来招标的分录项
		// A bill with no entry rows yields no details, and neither section map is built.
		if(oldBidingEntry == null || oldBidingEntry.size() == 0) {
			return newDetailList;
		}
		// Both maps are keyed by section name, so each detail is matched to its my-tender section
		// by name. If two sections share a name, the last row wins.
		Map<String, Object> setId = getSetId(biding.getDynamicObject("mytender"), appId);
		Map<String, String> projectSetId = getProjectSetId(biding.getDynamicObject("mytender"), appId);
		// 每个分录项都作为一个新的明细存在
		for (DynamicObject purSection : oldBidingEntry) {
			MainEntityType bidDetailType = EntityMetadataCache.getDataEntityType(appId+NEW_BIDDEFAIL_PREFIX);
			DynamicObject bidDetailRecord = new DynamicObject(bidDetailType);
			// 构建基本信息
			makeDetailBaseinfo(bidDetailRecord, newMainBiding, purSection);
			// Saved before copyFileAndNumber so the detail id exists as the attachment target. The
			// fields set later rely on the caller's batch save.
			SaveServiceHelper.save(new DynamicObject[]{bidDetailRecord});
			// The my-tender entry row pk, used as the suffix of the attachment keys in
			// copyFileAndNumber.
			Object purtSectionId = setId.get(purSection.getString("sectionname"));
			// 复制文件 从原招标的明细拷贝到展示的明细中
			copyFileAndNumber(bidDetailRecord, biding.getPkValue(), appId, purtSectionId);
			// 标的物明细
			makeSupplierdetail(bidDetailRecord, purSection);
			// 创建人修改人等日期拷贝
			bidDetailRecord.set("modifier", newMainBiding.get("modifier"));
			bidDetailRecord.set("auditdate", newMainBiding.get("auditdate"));
			bidDetailRecord.set("createtime", newMainBiding.get("createtime"));
			bidDetailRecord.set("modifytime", newMainBiding.get("modifytime"));
			bidDetailRecord.set("creator", newMainBiding.get("creator"));
			bidDetailRecord.set("auditor", newMainBiding.get("auditor"));
			// 关联主单、项目与我的投标
			bidDetailRecord.set("billno", bidDetailRecord.get("id").toString());
			bidDetailRecord.set("bidproject", newMainBiding.get("bidproject"));
			// Links the detail to its main record. TenBidingUpdate deletes details by this field.
			bidDetailRecord.set("onlinebidid", newMainBiding.getPkValue());
			bidDetailRecord.set("mytenderid", newMainBiding.getDynamicObject("mytender").getPkValue());
			String projectSetIdStr = projectSetId.get(purSection.getString("sectionname"));
			// 设置项目分包
			bidDetailRecord.set("projectsectionid", projectSetIdStr);
			newDetailList.add(bidDetailRecord);
		}
		return newDetailList;
	}
	/**
	 * @Description 获取分包名称与我的投标分包id的对应关系
	 **/
	public Map<String, Object> getSetId(DynamicObject mytender, String appId) {
		// Reloads the my-tender bill by pk and maps each entry row's section name to that row's pk
		// as a string.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(mytender.getPkValue(), appId + "_mytender");
		Map<String, Object> setNameAndId = new HashMap<>(16);
		DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
		for (DynamicObject row : entry) {
			String sectionname = row.getString("sectionname");
			String pk = row.getPkValue().toString();
			setNameAndId.put(sectionname, pk);
		}
		return setNameAndId;
	}
	
	/**
	 * @Description 获取分包名称与项目分包id的对应关系
	 **/
	public Map<String, String> getProjectSetId(DynamicObject mytender, String appId) {
		// Same reload as getSetId, but maps each section name to the pk of the row's
		// projectsection instead.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(mytender.getPkValue(), appId + "_mytender");
		Map<String, String> setNameAndId = new HashMap<>(16);
		DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
		for (DynamicObject row : entry) {
			String sectionname = row.getString("sectionname");
			String pk = row.getDynamicObject("projectsection").getPkValue().toString();
			setNameAndId.put(sectionname, pk);
		}
		return setNameAndId;
	}
	/**
	 * @Description 构建明细当中的基本信息
	 **/
	public void makeDetailBaseinfo(DynamicObject bidDetailRecord,DynamicObject newMainBiding,DynamicObject purSection) {
		// 一些基本字段的设置
		long longId = ID.genLongId();
		// 提前设置明细的Id
		bidDetailRecord.set("id", longId);
		// Status fields come from the new main record so each detail matches its parent. For
		// example, sectionstatus takes the main record's tenderstatus.
		bidDetailRecord.set("billstatus", newMainBiding.get("billstatus"));
		bidDetailRecord.set("sectionname", purSection.getString("sectionname"));
		bidDetailRecord.set("tenderprice", purSection.get("tenderprice"));
		bidDetailRecord.set("pricevat", purSection.get("pricevat"));
		bidDetailRecord.set("tax", purSection.get("tax"));
		bidDetailRecord.set("notaxtenderprice", purSection.get("notaxtenderprice"));
		bidDetailRecord.set("rate", purSection.get("rate"));
		bidDetailRecord.set("projectmanage", purSection.get("projectmanage"));
		bidDetailRecord.set("workday", purSection.get("workday"));
		bidDetailRecord.set("sectionstatus", newMainBiding.get("tenderstatus")); // 分包状态
		bidDetailRecord.set("backbidway", newMainBiding.get("backbidway"));		 // 投标方式
		bidDetailRecord.set("backbidtype", newMainBiding.get("backbidtype"));	 // 投标类型
		// The old tenderstate is kept as the illustration text.
		bidDetailRecord.set("illustration", purSection.get("tenderstate"));
	}
	
	/**
	 * @Description 在新事务中复制文件，失败时回滚
	 **/
	public void copyFileAndNumber(DynamicObject bidDetailRecord, Object bidingPk, String appId,Object purtSectionId) {
		String sourceBillType = appId + BIDING_TALBE_PREFIX;
		// Runs in its own nested transaction. A failed copy marks that transaction for rollback
		// and rethrows, so call() also logs the bill as failed.
		try( TXHandle h = TX.requiresNew()) {
			try {
				// 复制文件
				BidFileHelper.copyFileFromAToB(sourceBillType, bidingPk, "attatech"+purtSectionId, appId + NEW_BIDDEFAIL_PREFIX, bidDetailRecord.get("id"),"techattachment");//技术标附件
				BidFileHelper.copyFileFromAToB(sourceBillType, bidingPk, "attacommerce"+purtSectionId, appId + NEW_BIDDEFAIL_PREFIX, bidDetailRecord.get("id"),"busattachment");//商务标附件
				BidFileHelper.copyFileFromAToB(sourceBillType, bidingPk, "attaother"+purtSectionId, appId + NEW_BIDDEFAIL_PREFIX, bidDetailRecord.get("id"),"otherattachment");//其他
			} catch(Throwable e) {
				h.markRollback();
				throw e;
			}
		}
	}
	
	/**
	 * @Description 复制标的物明细
	 **/
	public void makeSupplierdetail(DynamicObject bidDetailRecord,DynamicObject purSection ) {
		// 标的物明细
		DynamicObjectCollection supplierdetail = purSection.getDynamicObjectCollection("supplierdetail");
		DynamicObjectCollection newSupplierdetail = bidDetailRecord.getDynamicObjectCollection("supplierdetail");
		for (DynamicObject oldDetail : supplierdetail) {
			DynamicObject addNew = newSupplierdetail.addNew();
			addNew.set("purentrycontent", oldDetail.get("purentrycontent"));
			addNew.set("purentryproject", oldDetail.get("purentryproject"));
			// resourceitem is copied only when the instance's appIdAppName is not "bid", which is
			// one reason the field must be set before call().
			if(!StringUtils.equals(appIdAppName, "bid")) {
				addNew.set("resourceitem", oldDetail.get("resourceitem"));
			}
			addNew.set("materialid", oldDetail.get("materialid"));
			addNew.set("materialdes", oldDetail.get("materialdes"));
			addNew.set("qty", oldDetail.get("qty"));
			addNew.set("inclutaxprice", oldDetail.get("inclutaxprice"));
			addNew.set("inclutaxamount", oldDetail.get("inclutaxamount"));
			addNew.set("bd_taxrate", oldDetail.get("bd_taxrate"));
			addNew.set("taxrate", oldDetail.get("taxrate"));
			addNew.set("taxamount", oldDetail.get("taxamount"));
			addNew.set("excepttaxamount", oldDetail.get("excepttaxamount"));
			addNew.set("costrate", oldDetail.get("costrate"));
		}
	}
	public String getAppIdAppName() {
		return appIdAppName;
	}

	public void setAppIdAppName(String appIdAppName) {
		this.appIdAppName = appIdAppName;
	}
}
