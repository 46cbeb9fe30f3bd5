/*
 * Collection data type whose values are TypedArray instances built for the element type, printed
 * as List(element).
 */
package kd.ai.gai.flow.dt;

import java.util.Collection;

public final class ListType extends AbstractCollectionDataType {

	public ListType(DataType elementType) {
		super(elementType);
	}

	@Override
	protected Collection<Object> newCollection() {
		return new TypedArray(getElementType());
	}

	@Override
	public String toString() {
		return "List(" + getElementType() + ")";
	}

}
