/*
 * Catalogues the module's database error messages as localisable entries. Each entry names its
 * resource key and points back to this interface, so Util can derive a code such as
 * SQL_QUERY_FAILURE@DatabaseError. E entries are built with create(cause, params) around a caught
 * exception. X entries are built with wrap(cause), which fills the single %s from a checked
 * cause's own message.
 */
package kd.ai.gai.flow.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public interface DatabaseError extends ResourceBundle{
	
	 E CONNECTION_FAILURE      = new E(new MultiLangEnumBridge("数据库（%s）连接失败。", "DatabaseError_0", "ai-gai-flow"), DatabaseError.class);
	 /**
	  * Takes two format arguments in order: the parameter position, then its value.
	  */
	 E PARAMETER_ERROR         = new E(new MultiLangEnumBridge("第%1$s个参数设置失败，参数值是：%2$s", "DatabaseError_1", "ai-gai-flow"), DatabaseError.class);
	 E PREPARED_STATEMENT_FAILURE = new E(new MultiLangEnumBridge("SQL语句准备失败，语句是：%s", "DatabaseError_2", "ai-gai-flow"), DatabaseError.class);
	 
	 /**
	  * For X entries the %s is filled from the wrapped cause's message, not from caller-supplied
	  * params.
	  */
	 X SQL_QUERY_FAILURE       = new X(new MultiLangEnumBridge("数据查询失败，原因是：%s", "DatabaseError_3", "ai-gai-flow"), DatabaseError.class);
	 X SQL_UPDATE_FAILURE      = new X(new MultiLangEnumBridge("数据更新失败，原因是：%s", "DatabaseError_4", "ai-gai-flow"), DatabaseError.class);
	 X SQL_INSERT_FAILURE      = new X(new MultiLangEnumBridge("数据新增失败，原因是：%s", "DatabaseError_5", "ai-gai-flow"), DatabaseError.class);
		X RESULT_SET_READ_FAILURE = new X(new MultiLangEnumBridge("结果集读取失败，原因是：%s", "DatabaseError_6", "ai-gai-flow"), DatabaseError.class);
	 X META_QUERY_FAILURE      = new X(new MultiLangEnumBridge("数据库信息查询失败，原因是：%s", "DatabaseError_7", "ai-gai-flow"), DatabaseError.class);
	 
	 X TRANS_COMMIT_FAILURE    = new X(new MultiLangEnumBridge("事务提交失败，原因是：%s", "DatabaseError_8", "ai-gai-flow"), DatabaseError.class);
	 X TRANS_ROLLBACK_FAILURE  = new X(new MultiLangEnumBridge("事务回滚失败，原因是：%s", "DatabaseError_9", "ai-gai-flow"), DatabaseError.class);
	 X TRANS_MODE_FAILURE      = new X(new MultiLangEnumBridge("改变数据库连接的事务模式失败，原因是：%s", "DatabaseError_10", "ai-gai-flow"), DatabaseError.class);
	 X DATA_SOURCE_ERROR       = new X(new MultiLangEnumBridge("数据源异常，原因是：%s", "DatabaseError_11", "ai-gai-flow"), DatabaseError.class);
	
}
