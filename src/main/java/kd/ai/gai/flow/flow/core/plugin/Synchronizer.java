/*
 * Produces an id for an element's execution within a given runtime.
 */
package kd.ai.gai.flow.flow.core.plugin;

import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.ProcessElement;

/**
 * 为元素的执行生成id；返回null时使用运行时的计数器。
 */
public interface Synchronizer {

    String newId(ProcessElement element, FlowRuntime runtime);
}
