/*
 * Copies the attachment list found on one bill's attachment panel onto a panel of another bill. It
 * does this by reading the source list and uploading shallow copies of its entries under the
 * target key.
 */
package kd.scm.bid.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.servicehelper.AttachmentServiceHelper;

// 单据附件的复制
public class BidFileHelper {

	/**
	 * @Description 把源单据附件面板上的附件复制到目标单据的附件面板上
	 **/
	public static void copyFileFromAToB(String sourceFormId, Object sourcePk, String sourceAttachKey, String targetFormId, Object targetPk, String targetAttachKey) {
		List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(sourceFormId, sourcePk, sourceAttachKey);
		// With no source attachments nothing is uploaded, so the target panel is left as it was.
		if(attachments == null || attachments.isEmpty()) {
			return;
		}
		// Each attachment map is copied into a new HashMap, so the target list holds its own maps
		// while the values inside them stay shared.
		List<Map<String, Object>> copies = attachments.stream().map(HashMap::new).collect(Collectors.toList());
		AttachmentServiceHelper.upload(targetFormId, targetPk, targetAttachKey, copies);
	}
}
