/*
 * Declares the message for a malformed date/time string, with the offending string as its only
 * argument.
 */
package kd.ai.gai.flow.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 数据类型错误
 */
public interface DataTypeError extends ResourceBundle {
    ResourceBundle.E INVALID_DATE_STRING = new E(new MultiLangEnumBridge("日期/时间字符串格式错误，字符串是：%s",
            "DataTypeError_0", "ai-gai-flow"), DataTypeError.class);
}
