package kd.ai.gai.flow.misc.mem;

/**
 * 标记：计算对象大小时不计入实现它的对象（及只经由它可达的对象）。
 */
public interface ObjectSizeIgnored {
}
