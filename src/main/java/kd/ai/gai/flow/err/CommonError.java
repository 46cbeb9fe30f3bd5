/*
 * Declares message constants for general runtime failures: web services, scripts, encryption, data
 * reading and writing, network access, locks and hashing. Each constant wraps a
 * MultiLangEnumBridge built from a Chinese format template, a key and the module "ai-gai-flow",
 * together with CommonError.class, inside a ResourceBundle.X, E or C. Keys run from CommonError_0
 * to CommonError_30 in declaration order. Templates use %s for a single argument and %1$s, %2$s,
 * %3$s when there are several, so callers must pass arguments in that order.
 */
package kd.ai.gai.flow.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 通用错误
 */
public interface CommonError extends ResourceBundle {
    /**
     * The arguments are the WSDL URL, then the failure reason.
     */
    ResourceBundle.E WSDL_ERROR = new E(new MultiLangEnumBridge("Web服务的WSDL加载失败，URL是：%1$s；原因：%2$s",
            "CommonError_0", "ai-gai-flow"), CommonError.class);
    ResourceBundle.X WEB_SERVICE_ERROR = new X(new MultiLangEnumBridge("Web服务的调用失败，原因：%s",
            "CommonError_1", "ai-gai-flow"), CommonError.class);
    ResourceBundle.E CLASS_NOT_FOUND = new E(new MultiLangEnumBridge("类（%s）不存在。",
            "CommonError_2", "ai-gai-flow"), CommonError.class);
    ResourceBundle.E ILLEGAL_OPERATION = new E(new MultiLangEnumBridge("非法操作，原因：%s",
            "CommonError_3", "ai-gai-flow"), CommonError.class);
    ResourceBundle.X SCRIPT_RUNTIME_ERROR = new X(new MultiLangEnumBridge("脚本执行失败，原因是：%s",
            "CommonError_4", "ai-gai-flow"), CommonError.class);
    /**
     * Takes the reason and then the script text, each followed by CRLF; SCRIPT_GRAMMAR_ERRORX
     * below carries only the reason.
     */
    ResourceBundle.E SCRIPT_GRAMMAR_ERROR = new E(new MultiLangEnumBridge("脚本中存在语法错误，原因是：%1$s\r\n脚本如下：%2$s\r\n",
            "CommonError_5", "ai-gai-flow"), CommonError.class);
    ResourceBundle.X SCRIPT_GRAMMAR_ERRORX = new X(new MultiLangEnumBridge("脚本中存在语法错误，原因是：%s",
            "CommonError_6", "ai-gai-flow"), CommonError.class);
    ResourceBundle.E INSTANTIATION_FAILURE = new E(new MultiLangEnumBridge("类（%s）实例化失败。",
            "CommonError_7", "ai-gai-flow"), CommonError.class);
    ResourceBundle.X ENCRYPTION_FAILURE = new X(new MultiLangEnumBridge("加密失败，原因是：%s",
            "CommonError_8", "ai-gai-flow"), CommonError.class);
    ResourceBundle.X DECRYPTION_FAILURE = new X(new MultiLangEnumBridge("解密失败，原因是：%s",
            "CommonError_9", "ai-gai-flow"), CommonError.class);
    ResourceBundle.X INPUT_READER_FAILURE = new X(new MultiLangEnumBridge("数据读取失败，原因是：%s",
            "CommonError_10", "ai-gai-flow"), CommonError.class);
    ResourceBundle.X OUTPUT_WRITER_FAILURE = new X(new MultiLangEnumBridge("数据写入失败，原因是：%s",
            "CommonError_11", "ai-gai-flow"), CommonError.class);
    ResourceBundle.E MALFORMED_URL = new E(new MultiLangEnumBridge("URL格式不合法，URL是：%s",
            "CommonError_12", "ai-gai-flow"), CommonError.class);
    ResourceBundle.E CONNECTION_OPEN_ERROR = new E(new MultiLangEnumBridge("网络连接异常，URL是：%s",
            "CommonError_13", "ai-gai-flow"), CommonError.class);
    ResourceBundle.E PROTOCOL_ERROR = new E(new MultiLangEnumBridge("网络协议“%s”非法。",
            "CommonError_14", "ai-gai-flow"), CommonError.class);
    ResourceBundle.E PROTOCOL_NOT_MATCHED = new E(new MultiLangEnumBridge("访问失败，可能是由于误用了https。访问的URL是：%s",
            "CommonError_15", "ai-gai-flow"), CommonError.class);
    ResourceBundle.E INVALID_CHARSET = new E(new MultiLangEnumBridge("不支持字符集“%s”。",
            "CommonError_16", "ai-gai-flow"), CommonError.class);
    /**
     * The URL comes first and the reason second.
     */
    ResourceBundle.E REQUEST_SEND_ERROR = new E(new MultiLangEnumBridge("网络请求失败，URL是：%1$s，原因是：%2$s",
            "CommonError_17", "ai-gai-flow"), CommonError.class);
    ResourceBundle.E UNKNOWN_HOST_ERROR = new E(new MultiLangEnumBridge("服务器域名（%s）找不到。",
            "CommonError_18", "ai-gai-flow"), CommonError.class);
    /**
     * There is no fixed text of its own: argument 1 is the message, then the URL, then the error
     * code, separated by CRLF line breaks.
     */
    ResourceBundle.C UNKNOWN_SERVER_ERROR = new C(new MultiLangEnumBridge("%1$s\r\n\r\nURL：%2$s\r\n错误码：%3$s",
            "CommonError_19", "ai-gai-flow"), CommonError.class);
    /**
     * The wait time in milliseconds comes first and the lock name second.
     */
    ResourceBundle.C LOCK_TIMEOUT = new C(new MultiLangEnumBridge("在要求的时间范围（%1$s毫秒）内未能获取锁（%2$s），请重试操作或通知系统管理员。",
            "CommonError_20", "ai-gai-flow"), CommonError.class);
    ResourceBundle.X THREAD_INTERRUPTED = new X(new MultiLangEnumBridge("当前线程的等待被中断，原因是：%s",
            "CommonError_21", "ai-gai-flow"), CommonError.class);
    ResourceBundle.X LOCAL_HOST_LOOKUP_ERROR = new X(new MultiLangEnumBridge("查找本机IP失败，原因是：%s",
            "CommonError_22", "ai-gai-flow"), CommonError.class);
    /**
     * This entry and the three after it take only the URL as argument.
     */
    ResourceBundle.E NETWORK_UNREACHABLE = new E(new MultiLangEnumBridge("网络连接不通，URL是：%s",
            "CommonError_23", "ai-gai-flow"), CommonError.class);
    ResourceBundle.E READ_TIMED_OUT = new E(new MultiLangEnumBridge("网络响应超时，URL是：%s",
            "CommonError_24", "ai-gai-flow"), CommonError.class);
    ResourceBundle.E CONNECTION_REFUSED = new E(new MultiLangEnumBridge("网络连接被拒绝，URL是：%s",
            "CommonError_25", "ai-gai-flow"), CommonError.class);
    ResourceBundle.E CANNOT_ASSIGN_REQUESTED_ADDRESS = new E(new MultiLangEnumBridge("网络连接不能设置请求地址，URL是：%s",
            "CommonError_26", "ai-gai-flow"), CommonError.class);
    ResourceBundle.E XML_READER_FAILURE = new E(new MultiLangEnumBridge("加载XML失败，URL是：%s",
            "CommonError_27", "ai-gai-flow"), CommonError.class);
    ResourceBundle.E NO_SUCH_HASH_ALGO = new E(new MultiLangEnumBridge("不支持哈西算法（%s）。",
            "CommonError_28", "ai-gai-flow"), CommonError.class);
    ResourceBundle.X INVALID_HASH_INIT_KEY = new X(new MultiLangEnumBridge("用来进行哈希算法初始化的值不合法，原因是：%s",
            "CommonError_29", "ai-gai-flow"), CommonError.class);
    ResourceBundle.X INVALID_MSG_TEMPLATE = new X(new MultiLangEnumBridge("消息模板格式不合法，原因是：%s",
            "CommonError_30", "ai-gai-flow"), CommonError.class);
}
