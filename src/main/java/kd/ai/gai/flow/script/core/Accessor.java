package kd.ai.gai.flow.script.core;

/**
 * 既可取值又可赋值的元素。
 */
public interface Accessor extends Evaluator, Storer {
}
