/*
 * Shared helpers for the collection functions. They turn script values into iterators or arrays,
 * build key sets and filtered value lists through script-supplied functions, and supply fallback
 * functions when an optional function argument is missing or null. Each helper reads its arguments
 * at fixed positions, so callers must lay out their arguments to match.
 */
package kd.ai.gai.flow.script.feature.tool.collection;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;

public class Util {
	/**
	 * Returns the same array when it holds no null; otherwise returns a shorter copy in the
	 * original order, e.g. [a, null, b] gives nullCount 1 and a new array [a, b].
	 */
	public static Object[] exludeNulls(Object[] _args_) {
		int nullCount = 0;
		for (Object arg : _args_) {
			if (arg == null)
				nullCount++;
		}

		if (nullCount == 0)
			return _args_;

		Object[] array = new Object[_args_.length - nullCount];
		int j = 0;
		for (int i = 0; i < _args_.length; i++) {
			Object arg = _args_[i];
			if (arg == null)
				continue;
			array[j] = arg;
			j++;
		}
		return array;
	}

	/**
	 * Null yields an empty iterator, a Map yields its entries, and any other value that is not a
	 * collection or an array throws.
	 */
	public static Iterator<?> getIterator(Object dataSource) {
		if (dataSource == null)
			return Collections.EMPTY_LIST.iterator();

		if (dataSource instanceof Collection)
			return ((Collection) dataSource).iterator();

		// Arrays of any component type, primitive ones included, are read through reflection.
		if (dataSource.getClass().isArray()) {
			return createIterator4Array(dataSource);
		}

		if (dataSource instanceof Map)
			return ((Map) dataSource).entrySet().iterator();

		throw new UnsupportedOperationException(dataSource + " is not iteratable!");

	}

	static Iterator<?> createIterator4Array(Object dataSource) {
		return new Iterator() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				return Array.getLength(dataSource) > index;
			}

			@Override
			public Object next() {
				return Array.get(dataSource, index++);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException(ResManager.loadKDString("数组成员不可移除。注意：本方法原来的实现是错误的，请使用其他方法移除数组成员。",
						"Util_15159075", "ai-gai-flow", new Object[0]));
			}
		};
	}

	/**
	 * Items come from _args_[0], and an item's value is kept when whether its key is in keys
	 * equals like; true keeps matching items and false keeps the rest.
	 */
	static ArrayList<Object> constructValueCollection(ScriptContext _ctx_, Object[] _args_, NativeFunction getKey,
			HashSet<Object> keys, boolean like) {
		NativeFunction getValue = getValueGetter(_args_, 3);

		ArrayList<Object> result = new ArrayList<Object>();
		// The single-element parameter array is reused for every getKey and getValue call.
		Object[] ps = new Object[1];
		Iterator<?> it = getIterator(_args_[0]);
		while (it.hasNext()) {
			ps[0] = it.next();
			Object key = getKey.call(_ctx_, ps);

			if (keys.contains(key) == like) {
				Object value = getValue.call(_ctx_, ps);
				result.add(value);
			}
		}

		return result;
	}

	static HashSet<Object> constructKeySet(ScriptContext _ctx_, Object[] _args_, NativeFunction getKey) {
		Object[] ps = new Object[1];

		HashSet<Object> keys = new HashSet<Object>(64);
		// Keys are taken from the items of the second argument, each passed through the same
		// getKey as the items they will be tested against.
		Iterator<?> it = getIterator(_args_[1]);
		while (it.hasNext()) {
			ps[0] = it.next();
			Object key = getKey.call(_ctx_, ps);
			keys.add(key);
		}
		return keys;
	}

	/**
	 * An index past the end or a null entry falls back to the identity getter.
	 */
	static NativeFunction getValueGetter(Object[] _args_, int index) {
		if (index >= _args_.length)
			return DEFAULT_VALUE_GETTER;

		NativeFunction valueGetter = (NativeFunction) _args_[index];
		return valueGetter != null ? valueGetter : DEFAULT_VALUE_GETTER;
	}

	/**
	 * An index past the end or a null entry falls back to a condition that is always true.
	 */
	static NativeFunction getCriteriaGetter(Object[] _args_, int index) {
		if (index >= _args_.length)
			return TRUE;

		NativeFunction cond = (NativeFunction) _args_[index];
		return cond != null ? cond : TRUE;
	}

	/**
	 * 缺省值获取器。
	 */
	public static final NativeFunction DEFAULT_VALUE_GETTER = new NativeFunction() {
		@Override
		public String name() {
			return "self";
		}

		@Override
		public Object call(ScriptContext _ctx_, Object[] _args_) {
			return _args_[0];
		}
	};

	public static final NativeFunction TRUE = new NativeFunction() {
		@Override
		public String name() {
			return "true";
		}

		@Override
		public Object call(ScriptContext _ctx_, Object[] _args_) {
			return true;
		}
	};

	/**
	 * Unpacks a single argument: one Object[] is returned as is, one Collection such as [1, 2]
	 * becomes a new array {1, 2}, and any other single value is wrapped; zero or several arguments
	 * come back unchanged.
	 */
	public static Object[] prepare(Object[] _args_) {
		if (_args_.length != 1)
			return _args_;

		Object first = _args_[0];
		if (first instanceof Object[])
			return ((Object[]) first);
		if (first instanceof Collection) {
			return (((Collection) first).toArray());
		}
		return new Object[] { first };
	}

}
