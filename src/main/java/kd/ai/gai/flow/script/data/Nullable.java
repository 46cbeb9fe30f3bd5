/*
 * Lets a data object report that it stands for an empty value.
 */
package kd.ai.gai.flow.script.data;

/**
 * 可以表示空值的数据；作为条件时空值为假。
 */
public interface Nullable {

	boolean isNull();
}
