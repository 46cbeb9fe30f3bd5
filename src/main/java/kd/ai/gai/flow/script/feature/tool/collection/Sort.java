/*
 * Sorts the items of an iterable script value into a new list. Items are copied into the result
 * list and into an array, the array is sorted with a comparator built from an optional comparison
 * function, and then each slot of the result is overwritten with an optional value getter applied
 * to the sorted item. The input itself is only read.
 */
package kd.ai.gai.flow.script.feature.tool.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.core.NativeFunction;
import kd.ai.gai.flow.script.feature.op.compare.Equals;
import kd.ai.gai.flow.script.feature.op.compare.Less;
import kd.bos.dataentity.resource.ResManager;

/**
 * 排序函数
 */
public class Sort
		implements NativeFunction {
	public static final Sort INS = new Sort();

	private Sort() {
	}

	@Override
	public String name() {
		return "sort";
	}

	@Override
	public List<Object> call(ScriptContext _ctx_, Object[] _args_) {
		ArrayList<Object> result = new ArrayList<Object>();
		Object[] buffer = getValues(_args_, result);

		sortArray(_ctx_, _args_, buffer);

		assembleResult(_ctx_, _args_, result, buffer);

		return result;
	}

	private void assembleResult(ScriptContext _ctx_, Object[] _args_, ArrayList<Object> result, Object[] buffer) {
		// The third argument is an optional value getter; when it is absent or null, each sorted
		// item is used as is.
		NativeFunction getValue = Util.getValueGetter(_args_, 2);

		Object[] ps = new Object[1];
		// 组装成列表。
		for (int i = 0; i < buffer.length; i++) {
			ps[0] = buffer[i];
			Object value = getValue.call(_ctx_, ps);
			// set is valid here because getValues already filled result with exactly as many items
			// as buffer holds.
			result.set(i, value);
		}
	}

	private void sortArray(ScriptContext _ctx_, Object[] _args_, Object[] buffer) {
		// 比较函数
		Comparator comparator = getComparator(_ctx_, _args_);

		// 排序
		Arrays.sort(buffer, comparator);
	}

	private Object[] getValues(Object[] _args_, ArrayList<Object> result) {
		// 转成普通数组
		Iterator<?> it = Util.getIterator(_args_[0]);
		while (it.hasNext()) {
			result.add(it.next());
		}

		return result.toArray();
	}

	private Comparator getComparator(ScriptContext _ctx_, Object[] _args_) {
		// With a single argument Less.INS decides the order; otherwise the second argument must be
		// a NativeFunction.
		NativeFunction comparer = _args_.length == 1 ? Less.INS : (NativeFunction) _args_[1];

		return getComparer(_ctx_, comparer);
	}

	/**
	 * 获取比较函数。
	 */
	public static Comparator getComparer(ScriptContext ctx, NativeFunction comparer) {
		return new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				// 先进行相等比较。
				Object[] params = new Object[] { o1, o2 };
				// Items that Equals reports as equal compare as 0 before the comparer is
				// consulted.
				if (Equals.INS.call(ctx, params))
					return 0;

				// 再根据比较函数确定顺序。
				Object c = comparer.call(ctx, params);
				// A Boolean true maps to -1, putting o1 before o2, and false maps to 1; an Integer
				// is returned unchanged, so a negative number puts o1 first.
				if (c instanceof Boolean) {
					return (boolean) c ? -1 : 1;
				} else if (c instanceof Integer) {
					return (int) c;
				}

				String errorMessage;
				if (c == null) {
					errorMessage = ResManager.loadKDString("比较返回结果为NULL。", "Sort_1",
							"ai-gai-flow", new Object[0]);
				} else {
					errorMessage = String
							.format(ResManager.loadKDString("比较返回结果(%1$s)是%2$s; 要求是整数或布尔值。", "Sort_2", "ai-gai-flow", new Object[0]),
							c, c.getClass().getSimpleName());
				}

				throw new UnsupportedOperationException(errorMessage);
			}
		};
	}

}
