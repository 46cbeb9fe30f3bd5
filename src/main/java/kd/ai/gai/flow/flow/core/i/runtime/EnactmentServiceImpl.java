/*
 * Service object bound to the one RuntimeImpl given to its constructor, kept for its lifetime.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import kd.ai.gai.flow.flow.core.EnactmentService;

/**
 * 运行时的服务对象，代表所属的运行时。
 */
public class EnactmentServiceImpl implements EnactmentService {

    private final RuntimeImpl runtime;

    public EnactmentServiceImpl(RuntimeImpl runtime) {
        this.runtime = runtime;
    }
}
