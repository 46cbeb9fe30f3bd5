/*
 * Base for collection data types that wrap a single non-collection element type. narrow builds a
 * fresh collection, chosen by the subclass through newCollection, from a prefixed JSON string, an
 * iterable, an array or a single value. forJson and forSave convert each element through the
 * element type into an ArrayList. forSave then renders that list as JSON with a "json:" prefix,
 * which narrow recognises when it reads the value back.
 */
package kd.ai.gai.flow.dt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kd.ai.gai.flow.misc.Json;
import kd.bos.dataentity.resource.ResManager;

public abstract class AbstractCollectionDataType implements CollectionDataType {

	private DataType elementType;

	protected AbstractCollectionDataType(DataType elementType) {
		// Nested collection types are rejected when the type is constructed.
		if (elementType instanceof CollectionDataType) {
			throw new UnsupportedOperationException("Element type is collection.");
		}
		this.elementType = elementType;
	}

	@Override
	public final DataType getElementType() {
		return elementType;
	}

	@Override
	public final Object narrow(Object outerValue) {
		if (outerValue == null) return null;
		if (outerValue instanceof String) {
			String s = (String) outerValue;
			// Only strings carrying the "json:" prefix are parsed. Any other string falls through
			// to the single-value branch.
			if (s.startsWith("json:")) {
				outerValue = Json.toObject(s);
			}
		}
		Collection<Object> c = newCollection();
		if (outerValue instanceof Iterable<?>) {
			Iterator<?> it = ((Iterable<?>) outerValue).iterator();
			// Elements from iterables and arrays go straight into the new collection; narrow
			// itself does not pass them through the element type.
			while (it.hasNext())
				c.add(it.next());
		}
		else if (outerValue instanceof Object[]) {
			for (Object v : (Object[]) outerValue)
				c.add(v);
		}
		else {
			Object value = getElementType().narrow(outerValue);
			// A single value that narrows to null produces an empty collection, not null.
			if (value != null) c.add(value);
		}
		return c;
	}

	@Override
	public Object forJson(Object innerValue) {
		if (innerValue == null) return null;
		Collection<?> c = (Collection<?>) innerValue;
		ArrayList<Object> list = new ArrayList<Object>(c.size());
		for (Object o : c) {
			list.add(elementType.forJson(o));
		}
		return list;
	}

	protected abstract Collection<Object> newCollection();

	@Override
	public Object forSave(Object innerValue) {
		if (innerValue == null) return null;
		Collection<?> c = (Collection<?>) innerValue;
		ArrayList<Object> list = new ArrayList<Object>(c.size());
		for (Object o : c) {
			list.add(elementType.forSave(o));
		}
		return "json:" + Json.toString(list);
	}

	@Override
	public String toString() {
		throw new UnsupportedOperationException(ResManager.loadKDString("子类应该覆盖toString()方法！", "AbstractCollectionDataType_0",
				"isc-iscb-util", new Object[0]));
	}

}
