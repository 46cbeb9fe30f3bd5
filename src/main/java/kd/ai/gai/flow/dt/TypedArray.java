/*
 * ArrayList that stores values only after its element DataType has converted them.
 */
package kd.ai.gai.flow.dt;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 元素有类型的列表：加入的每个元素都先按元素类型转换。
 */
public class TypedArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	private final DataType elementType;

	public TypedArray(DataType elementType) {
		this.elementType = elementType;
	}

	@Override
	public boolean add(Object e) {
		return super.add(elementType.narrow(e));
	}

	@Override
	public boolean addAll(Collection<? extends Object> c) {
		// Each element goes through add and is narrowed; if one fails, the elements before it stay
		// in the list. The result is true whenever c is non-empty.
		for (Object e : c)
			add(e);
		return !c.isEmpty();
	}

}
