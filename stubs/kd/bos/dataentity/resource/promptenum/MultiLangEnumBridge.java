/*
 * Stand-in for the platform's multi-language text holder (kd.bos), which no registry serves.
 */
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

	private final String text;
	private final String key;
	private final String app;

	public MultiLangEnumBridge(String text, String key, String app) {
		this.text = text;
		this.key = key;
		this.app = app;
	}

	public String loadKDString() {
		return ResManager.loadKDString(text, key, app);
	}

}
