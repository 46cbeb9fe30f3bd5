/*
 * Provides a DbType for a user-defined database that lowercases table and column names with the
 * English locale. Type mapping, the quote character and empty-table SQL are all rejected with
 * UnsupportedOperationException.
 */
package kd.ai.gai.flow.db.type;

import java.sql.Connection;
import java.util.Locale;

import kd.ai.gai.flow.db.Column;
import kd.ai.gai.flow.db.DbType;
import kd.ai.gai.flow.db.Table;
import kd.bos.dataentity.resource.ResManager;

/**
 * 基于用户自定义的数据库类型。<p>
 * 
 * 不支持字段类型转换。
 * 
 */
public class UserDefineDbType implements DbType {

	@Override
	public String getDataType(Column column) {
		throw new UnsupportedOperationException(ResManager.loadKDString("'自定义数据库类型'不支持字段类型转换。", "UserDefineDbType_0", "ai-gai-flow", new Object[0]));
	}

	@Override
	public String qualifyTableName(String name) {
		// Locale.ENGLISH keeps the result independent of the default locale, so "ORDERS" always
		// becomes "orders".
		return name.toLowerCase(Locale.ENGLISH);
	}

	@Override
	public String qualifyColumnName(String name) {
		return name.toLowerCase(Locale.ENGLISH);
	}

	@Override
	public char getQuotChar() {
		throw new UnsupportedOperationException(ResManager.loadKDString("'自定义数据库类型'不支持括号字符", "UserDefineDbType_1", "ai-gai-flow", new Object[0]));
	}

	@Override
	public void setBigQuery(Connection conn) {
		// NOP
	}

	@Override
	public void unsetBigQuery(Connection conn) {
		// NOP
	}

	@Override
	public String emtpyTableTestSQL(Table table) {
		throw new UnsupportedOperationException(ResManager.loadKDString("'自定义数据库类型'不支持生成检查数据表是否为空表的SQL。", "UserDefineDbType_2", "ai-gai-flow", new Object[0]));
	}

}
