/*
 * Maps the names $0, $1 and so on onto the slots of a caller-supplied array, so scripts can read
 * and overwrite its elements directly. Any other name is absent: reads give null, writes are
 * refused and contains is false.
 */
package kd.ai.gai.flow.script.context;

/**
 * 以数组为上下文：名称 $0、$1 …… 是数组的各个元素，可读可写；其他名称不在其中。
 */
public class ArrayContext implements Context {
	private final Object[] values;

	public ArrayContext(Object[] values) {
		this.values = values;
	}

	/**
	 * Returns the slot for a $n name, or a negative value when there is none. Integer.parseInt
	 * accepts a sign and leading zeros, so with three values "$01" and "$+1" both give 1, "$3"
	 * gives -1, and "$-2" gives -2, which callers also treat as absent.
	 */
	private int index(String property) {
		if (property == null || property.length() < 2 || property.charAt(0) != '$') return -1;
		try {
			int i = Integer.parseInt(property.substring(1));
			return i < values.length ? i : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public Object get(String property) {
		int i = index(property);
		return i < 0 ? null : values[i];
	}

	@Override
	public boolean set(String property, Object value) {
		int i = index(property);
		if (i < 0) return false;
		values[i] = value;
		return true;
	}

	@Override
	public boolean contains(String property) {
		return index(property) >= 0;
	}
}
