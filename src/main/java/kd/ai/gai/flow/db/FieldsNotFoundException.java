/*
 * Business exception thrown with a ready-made message when a table's column information cannot be
 * found.
 */
package kd.ai.gai.flow.db;

import kd.ai.gai.flow.except.IscBizException;

/**
 * 数据表的字段信息不存在（表不存在或无权访问）。
 */
public class FieldsNotFoundException extends IscBizException {

    private static final long serialVersionUID = 1L;

    public FieldsNotFoundException(String message) {
        super(message);
    }
}
