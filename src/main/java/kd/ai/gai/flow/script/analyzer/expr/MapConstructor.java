/*
 * Map literal node holding parallel arrays of keys and values; eval builds a new map that keeps
 * insertion order on every call.
 */
package kd.ai.gai.flow.script.analyzer.expr;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.Util;
import kd.ai.gai.flow.script.core.Evaluator;
import kd.ai.gai.flow.script.core.Reference;

/**
 * 映射字面量 {k: v, ...}（也是 JSON 对象），以及块中的“条件 : 语句”。键保持分析结果（裸名称是 Reference），
 * 求值为 LinkedHashMap：裸名称的键取其名称，其余键求值，文本键转为 String。
 */
public class MapConstructor implements Evaluator {
	private final Object[] keys;
	private final Object[] values;

	/**
	 * keys and values must have the same length, because eval reads values at each key's index.
	 */
	public MapConstructor(List<Object> keys, List<Object> values) {
		this.keys = keys.toArray();
		this.values = values.toArray();
	}

	public int size() {
		return keys.length;
	}

	public Object getKey(int i) {
		return keys[i];
	}

	public Object getValue(int i) {
		return values[i];
	}

	@Override
	public Object eval(ScriptContext ctx) {
		Map<Object, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keys.length; i++) {
			// For example, {a: 1, "b": 2} gives {"a"=1, "b"=2}: the bare name a is used as text,
			// not as the value of a variable a.
			Object key = keys[i] instanceof Reference ? ((Reference) keys[i]).name() : Util.eval(ctx, keys[i]);
			// Turns StringBuilder and other CharSequence keys into String, so equal text gives
			// equal keys. A repeated key keeps its first position and takes the last value.
			if (key instanceof CharSequence) key = key.toString();
			map.put(key, Util.eval(ctx, values[i]));
		}
		return map;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) sb.append(", ");
			sb.append(keys[i]).append(": ").append(values[i]);
		}
		return sb.append('}').toString();
	}
}
