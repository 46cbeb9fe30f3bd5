/*
 * Common identity of model elements: id, title, owning flow and a free-form attribute map.
 */
package kd.ai.gai.flow.flow.core;

import java.util.Map;

/**
 * 流程模型元素：流程、节点、变量、组、转移。
 */
public interface ProcessElement {

    String getId();

    String getTitle();

    Flow getFlow();

    void setAttribute(String name, Object value);

    Object getAttribute(String name);

    Map<String, Object> getAttributes();
}
