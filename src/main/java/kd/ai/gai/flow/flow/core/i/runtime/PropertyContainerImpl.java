/*
 * Keeps two name-value maps, one persisted and one only in memory. saveProperties stores a copy of
 * the persisted map under "properties" in the given data map, and restoreProperties merges it
 * back, leaving transient values untouched. Every method synchronizes on the container.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * 属性容器（运行时、数据区、执行的共同父类）。普通属性随 toJson 保存在 "properties" 下，
 * 临时（transient）属性只在内存中，不保存。
 */
public abstract class PropertyContainerImpl {

    private static final String PROPERTIES = "properties";

    private final HashMap<String, Object> properties = new HashMap<>();
    private final HashMap<String, Object> transientProperties = new HashMap<>();

    public synchronized Object getProperty(String name) {
        return properties.get(name);
    }

    public synchronized void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public synchronized boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public synchronized Object getTransientProperty(String name) {
        return transientProperties.get(name);
    }

    public synchronized void setTransientProperty(String name, Object value) {
        transientProperties.put(name, value);
    }

    synchronized void saveProperties(HashMap<String, Object> data) {
        // A copy is stored, so later changes to the container do not alter data already saved.
        data.put(PROPERTIES, new HashMap<>(properties));
    }

    @SuppressWarnings("unchecked")
    synchronized void restoreProperties(Map<String, Object> data) {
        // A missing key means there is nothing to restore. putAll overwrites entries with the same
        // names and keeps all others.
        Object saved = data.get(PROPERTIES);
        if (saved != null) {
            properties.putAll((Map<String, Object>) saved);
        }
    }
}
