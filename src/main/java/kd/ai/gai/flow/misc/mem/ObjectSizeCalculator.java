/*
 * Estimates the bytes held by an object graph with a breadth-first walk. calculate seeds the queue
 * through visit, which drops null, ignored and already-seen objects. measure then handles each
 * queued object, either through the first matching ClassSizeInfo or by its array slots and
 * reflected fields. ClassSizeInfo callbacks call back into the public add and visit, so size,
 * visited, pending and depth are shared state that holds only during one calculate call. calculate
 * is synchronized, so one calculator can be reused but does not run two graphs at once.
 */
package kd.ai.gai.flow.misc.mem;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 估算对象图占用的内存（按64位虚拟机、压缩指针：对象头12字节、引用4字节、8字节对齐）。
 * 每个对象只计一次；ObjectSizeIgnored 对象、ClassFilter 忽略的类、Class 与 ClassLoader 不计。
 * 有 ClassSizeInfo 的类（forClass() 是其超类型）由它访问：它用 add 计入字节、用 visit 加入要计算的对象；
 * depth 是该对象在对象图中的深度。内置的 ClassSizeInfo 处理 String、Collection 与 Map（不深入 JDK 内部字段）；
 * 其余对象按字段反射计算，不能访问的字段只计其本身。
 */
public class ObjectSizeCalculator {
	private static final int HEADER = 12;
	private static final int REFERENCE = 4;

	private final ClassFilter filter;
	/**
	 * Caller-supplied infos are added before the built-in String, Collection and Map ones, so a
	 * caller's info for the same type or a subtype takes precedence, because measure uses the
	 * first match.
	 */
	private final List<ClassSizeInfo> infos = new ArrayList<>();
	/**
	 * Keys are compared by identity, not equals: two equal but distinct objects are each counted,
	 * and one object reached twice is counted once.
	 */
	private final IdentityHashMap<Object, Boolean> visited = new IdentityHashMap<>();
	/**
	 * Holds {object, depth} pairs. Using a queue instead of recursion keeps a deep chain of
	 * objects from growing the call stack.
	 */
	private final ArrayDeque<Object[]> pending = new ArrayDeque<>();
	private long size;
	private int depth;

	public ObjectSizeCalculator() {
		this(null);
	}

	public ObjectSizeCalculator(ClassFilter filter, ClassSizeInfo... infos) {
		this.filter = filter;
		for (ClassSizeInfo info : infos) this.infos.add(info);
		// For example, "abc" costs align(20) = 24 for the String plus align(16 + 3) = 24 for its
		// character array, 48 bytes in all, at one byte per char.
		this.infos.add(info(String.class, (o, c) -> c.add(align(HEADER + 8) + align(16 + ((String) o).length()))));
		this.infos.add(info(Collection.class, (o, c) -> {
			Collection<?> col = (Collection<?>) o;
			// For example, 3 elements cost align(24) = 24 plus align(16 + 12) = 32, so 56 bytes
			// before the elements themselves are visited.
			c.add(align(HEADER + 12) + align(16 + (long) REFERENCE * col.size()));
			for (Object e : col) c.visit(e);
		}));
		this.infos.add(info(Map.class, (o, c) -> {
			Map<?, ?> map = (Map<?, ?>) o;
			// For example, 2 entries cost align(32) = 32, plus align(16 + 8) = 24 for the table,
			// plus 32 per entry: 120 bytes before the keys and values.
			c.add(align(HEADER + 20) + align(16 + (long) REFERENCE * map.size()) + 32L * map.size());
			for (Map.Entry<?, ?> e : map.entrySet()) {
				c.visit(e.getKey());
				c.visit(e.getValue());
			}
		}));
	}

	public synchronized long calculate(Object root) {
		size = 0;
		// Clears state left over from an earlier call.
		visited.clear();
		visit(root);
		// Each poll takes the oldest queued object and sets depth to its stored depth, so objects
		// visited while it is measured are queued one level deeper.
		while (!pending.isEmpty()) {
			Object[] next = pending.poll();
			depth = (Integer) next[1];
			measure(next[0]);
		}
		// Drops the references to the measured objects so the calculator does not keep them
		// reachable.
		visited.clear();
		return size;
	}

	public void add(long bytes) {
		size += bytes;
	}

	public void visit(Object obj) {
		if (obj == null || obj instanceof ObjectSizeIgnored || obj instanceof Class || obj instanceof ClassLoader) return;
		if (filter != null && filter.isIgnored(obj.getClass())) return;
		// put returns null only the first time an object is seen, so each object is queued exactly
		// once.
		if (visited.put(obj, Boolean.TRUE) == null) pending.add(new Object[] {obj, depth + 1});
	}

	private void measure(Object obj) {
		Class<?> cls = obj.getClass();
		for (ClassSizeInfo info : infos) {
			// isAssignableFrom also matches subclasses and implementations; for example, an
			// ArrayList is handled by the Collection info.
			if (info.forClass().isAssignableFrom(cls)) {
				info.visit(obj, this, depth);
				return;
			}
		}
		if (cls.isArray()) {
			int n = Array.getLength(obj);
			Class<?> type = cls.getComponentType();
			// For example, int[5] costs align(16 + 20) = 40. A reference array counts 4 bytes per
			// slot and then visits each element.
			add(align(16 + (long) n * sizeOf(type)));
			if (!type.isPrimitive()) {
				for (int i = 0; i < n; i++) visit(Array.get(obj, i));
			}
			return;
		}
		long shallow = HEADER;
		// The walk goes up the superclass chain because getDeclaredFields returns only the fields
		// declared by that one class.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) continue;
				// The field's slot is counted before any access is tried, so a field that cannot
				// be read still adds its 4 reference bytes.
				shallow += sizeOf(f.getType());
				if (f.getType().isPrimitive()) continue;
				try {
					// setAccessible can throw InaccessibleObjectException, a RuntimeException, for
					// fields in modules that are not opened; the catch below absorbs it.
					f.setAccessible(true);
					visit(f.get(obj));
				} catch (RuntimeException | IllegalAccessException e) {
					// JDK 内部等不能访问的字段只计引用本身
				}
			}
		}
		// For example, an object with two reference fields costs 12 + 4 + 4 = 20 bytes, aligned up
		// to 24.
		add(align(shallow));
	}

	private static int sizeOf(Class<?> type) {
		if (type == long.class || type == double.class) return 8;
		if (type == int.class || type == float.class) return 4;
		if (type == short.class || type == char.class) return 2;
		if (type == byte.class || type == boolean.class) return 1;
		return REFERENCE;
	}

	private static long align(long bytes) {
		// Rounds up to a multiple of 8: 13 becomes 16, and 16 stays 16.
		return (bytes + 7) / 8 * 8;
	}

	private interface Visitor {
		void visit(Object obj, ObjectSizeCalculator calc);
	}

	/**
	 * Wraps a two-argument Visitor as a ClassSizeInfo; the depth argument is ignored.
	 */
	private static ClassSizeInfo info(Class<?> cls, Visitor v) {
		return new ClassSizeInfo() {
			@Override
			public void visit(Object obj, ObjectSizeCalculator calc, int depth) {
				v.visit(obj, calc);
			}

			@Override
			public Class<?> forClass() {
				return cls;
			}
		};
	}
}
