/*
 * Single-method predicate that reports whether a given class is ignored.
 */
package kd.ai.gai.flow.misc.mem;

public interface ClassFilter {
	boolean isIgnored(Class<?> clazz);
}
