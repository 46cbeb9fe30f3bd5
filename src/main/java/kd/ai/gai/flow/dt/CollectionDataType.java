/*
 * A DataType whose values are collections of one element DataType.
 */
package kd.ai.gai.flow.dt;

public interface CollectionDataType extends DataType {

	public DataType getElementType();

}
