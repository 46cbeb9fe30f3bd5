/*
 * Copies a script value so that changing the copy's containers leaves the source's containers
 * unchanged. Numbers, text, dates, booleans and BinaryString values are shared, maps, lists and
 * sets are rebuilt recursively, string and byte arrays are copied, and any other type is rejected
 * with an exception.
 */
package kd.ai.gai.flow.script.feature.tool.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.core.NativeFunction;
import kd.ai.gai.flow.script.data.BinaryString;
import kd.bos.dataentity.resource.ResManager;

public class DeepClone
		implements NativeFunction {
	public DeepClone() {
	}

	@Override
	public String name() {
		return "deepClone";
	}

	@Override
	public Object call(ScriptContext _ctx_, Object[] _args_) {
		Object original = _args_[0];

		return clone(original);
	}

	public static Object clone(Object object) {
		if (object == null)
			return null;

		// 直接返回的类型
		if (object instanceof Number
				|| object instanceof CharSequence
				|| object instanceof Date
				|| object instanceof Boolean
				|| object instanceof BinaryString) {
			return object;
		}

		// 容器: Map, List, Set
		if (object instanceof Map) {
			return cloneMap((Map<?, ?>) object);
		} else if (object instanceof List) {
			return cloneList((List<?>) object);
		} else if (object instanceof Set) {
			return cloneSet((Set<?>) object);
		} else if (object instanceof String[]) {
			// A shallow array copy is enough here because the String elements cannot change and
			// byte elements are primitive values.
			return ((String[]) object).clone();
		} else if (object instanceof byte[]) {
			return ((byte[]) object).clone();
		}
		// 还有没列出的类型。

		throw new UnsupportedOperationException(String
				.format(ResManager.loadKDString("本函数不支持克隆“%s”类型数据。", "DeepClone_0", "ai-gai-flow", new Object[0]),
						object.getClass().getName()));
	}

	private static Object cloneSet(Set<?> original) {
		HashSet<Object> clone = new HashSet<>(original.size());
		for (Object item : original) {
			clone.add(clone(item));
		}
		return clone;
	}

	private static Object cloneList(List<?> original) {
		ArrayList<Object> clone = new ArrayList<>(original.size());
		for (Object item : original) {
			clone.add(clone(item));
		}

		return clone;
	}

	private static Map<?, ?> cloneMap(Map<?, ?> original) {
		HashMap<Object, Object> clone = new HashMap<>(original.size());
		for (Map.Entry<?, ?> pair : original.entrySet()) {
			// Keys are reused as they are; only the values are cloned recursively.
			clone.put(pair.getKey(), clone(pair.getValue()));
		}

		return clone;
	}
}
