/*
 * Variable table for one script run: a Map that either wraps a plain map or layers a private map
 * over a Context. The private map shadows the Context, so once a name is stored there, reads and
 * writes of that name no longer reach the Context.
 */
package kd.ai.gai.flow.script;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;

import kd.ai.gai.flow.script.context.Context;

/**
 * 脚本变量表：建在一个 Map 上，或建在一个 Context 上。建在 Context 上时，读写先经过 Context；
 * Context 不接受的名称（set 返回 false）保存在本表自己的 Map 中，只在本次执行内可见。
 */
public class ScriptBinding extends AbstractMap<String, Object> implements Bindings {
	private final Context context;
	private final Map<String, Object> map;

	public ScriptBinding(Context context) {
		this.context = context;
		this.map = new HashMap<>();
	}

	public ScriptBinding(Map<String, Object> map) {
		this.context = null;
		this.map = map;
	}

	/**
	 * 一个建在新的空 Map 上的变量表。
	 */
	public static ScriptBinding getBindings() {
		return new ScriptBinding(new HashMap<String, Object>());
	}

	public Context getContext() {
		return context;
	}

	@Override
	public Object get(Object key) {
		if (context == null || map.containsKey(key)) return map.get(key);
		return context.get((String) key);
	}

	@Override
	public Object put(String key, Object value) {
		// Returns null whenever the Context accepts the value, even if the Context held an earlier
		// one. A name the Context refuses goes into the private map and stays there from then on.
		if (context != null && !map.containsKey(key) && context.set(key, value)) return null;
		return map.put(key, value);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key) || context != null && context.contains((String) key);
	}

	/**
	 * 只含本表 Map 中的项；Context 不能枚举。
	 */
	@Override
	public Set<Entry<String, Object>> entrySet() {
		// AbstractMap derives size, isEmpty and iteration from this set, so they count only the
		// private map.
		return map.entrySet();
	}
}
