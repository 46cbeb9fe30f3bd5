package kd.ai.gai.flow.script.context;

/**
 * 脚本可以按名称读写属性的对象，例如流程元素、XML对象。
 */
public interface Context {

	/**
	 * 读取属性值，不存在时返回null。
	 */
	Object get(String property);

	/**
	 * 设置属性值，不接受时返回false。
	 */
	boolean set(String property, Object value);

	/**
	 * 是否存在该属性。
	 */
	boolean contains(String property);

}
