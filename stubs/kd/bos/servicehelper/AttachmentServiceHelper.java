// Stand-in for the kd.bos platform, the host program this code runs in: a plain in-memory version.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description 内存中的附件面板：单据、主键与面板标识到附件列表
 **/
public class AttachmentServiceHelper {

	private static final Map<String, List<Map<String, Object>>> PANELS = new ConcurrentHashMap<>();

	public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey) {
		return new ArrayList<>(PANELS.getOrDefault(panel(formId, pk, attachKey), new ArrayList<>()));
	}

	/**
	 * @Description 把附件加到单据的附件面板上
	 **/
	public static void upload(String formId, Object pk, String attachKey, List<Map<String, Object>> attachments) {
		PANELS.computeIfAbsent(panel(formId, pk, attachKey), k -> new ArrayList<>()).addAll(attachments);
	}

	private static String panel(String formId, Object pk, String attachKey) {
		return formId + "/" + pk + "/" + attachKey;
	}
}
