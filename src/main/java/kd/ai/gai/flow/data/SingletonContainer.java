/*
 * Lazily creates one value per key through a factory and caches it in a ConcurrentHashMap.
 */
package kd.ai.gai.flow.data;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 按键缓存单例：每个键的值由工厂创建一次，之后一直复用。
 * 工厂在创建时可以再次访问本容器（不加锁创建），并发时只保留先放入的值。
 */
public class SingletonContainer<K, V> {

	public interface Factory<K, V> {
		V create(K key);
	}

	private final ConcurrentHashMap<K, V> values = new ConcurrentHashMap<>();
	private final Factory<K, V> factory;

	public SingletonContainer(Factory<K, V> factory) {
		this.factory = factory;
	}

	public V get(K key) {
		V value = values.get(key);
		if (value != null) return value;
		// Racing callers may each run the factory for the same key; putIfAbsent keeps the first
		// value stored, and a null from the factory makes putIfAbsent throw NullPointerException.
		value = factory.create(key);
		V old = values.putIfAbsent(key, value);
		return old == null ? value : old;
	}

}
