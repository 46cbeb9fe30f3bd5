/*
 * Pairs a class with a visit callback that receives an object, an ObjectSizeCalculator and a
 * depth.
 */
package kd.ai.gai.flow.misc.mem;

public interface ClassSizeInfo {
	void visit(Object obj, ObjectSizeCalculator calc, int depth);

	Class<?> forClass();
}
