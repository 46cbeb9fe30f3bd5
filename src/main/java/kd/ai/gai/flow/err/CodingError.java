/*
 * Declares messages for programming faults, each wrapping a Chinese template, a key from
 * CodingError_0 to CodingError_4 and the module "ai-gai-flow", owned by this interface.
 */
package kd.ai.gai.flow.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 编程错误
 */
public interface CodingError extends ResourceBundle {
    ResourceBundle.X IMPOSSIBLE_ERROR = new X(new MultiLangEnumBridge("请修改代码，发生了不可能发生的错误，原因是：%s",
            "CodingError_0", "ai-gai-flow"), CodingError.class);
    ResourceBundle.E INVALID_ERROR_MSG = new E(new MultiLangEnumBridge("错误信息格式非法，请修改代码。模板是：%s",
            "CodingError_1", "ai-gai-flow"), CodingError.class);
    ResourceBundle.E INVALID_ERROR_BUNDLE = new E(new MultiLangEnumBridge("错误集定义非法，请修改代码。错误集是：%s",
            "CodingError_2", "ai-gai-flow"), CodingError.class);
    /**
     * The bundle name comes first and the entry name second.
     */
    ResourceBundle.C ERROR_ENTRY_NOT_FOUND = new C(new MultiLangEnumBridge("错误条目不存在，请修改代码。错误集是：%1$s，错误条目是：%2$s",
            "CodingError_3", "ai-gai-flow"), CodingError.class);
    /**
     * The template has no placeholders, so it takes no arguments.
     */
    ResourceBundle.C CAUSE_ERROR_IS_EMTPY = new C(new MultiLangEnumBridge("请修改代码，传入的错误对象为空！",
            "CodingError_4", "ai-gai-flow"), CodingError.class);
}
