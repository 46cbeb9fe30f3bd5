package kd.ai.gai.flow.flow.core;

/**
 * 流程运行时对外提供的服务（{@link FlowRuntime#getService()}）。
 * <p>
 * 目前没有调用方使用其中的方法，它只代表所属的运行时。
 */
public interface EnactmentService {
}
