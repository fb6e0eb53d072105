/*
 * Maps a Boolean property onto a short column. It converts with ConstantsValue.shortValue on write
 * and with ConstantsValue.boolValue on each of the three read paths.
 */
package com.garralin.adf.dms.common.typehandler;

import com.garralin.adf.dms.common.constant.ConstantsValue;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * @description: 类型处理器
 */
public class ShortToBooleanTypeHandler extends BaseTypeHandler<Boolean> {
	/**
	 * 为数据库设置参数
	 */
	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, Boolean parameter, JdbcType paramJdbcType) throws SQLException {
		ps.setShort(i, ConstantsValue.shortValue(parameter));
	}

	/**
	 * 通过字段名获取可空的结果
	 */
	@Override
	public Boolean getNullableResult(ResultSet rs, String columnName) throws SQLException {
		// JDBC getShort returns 0 for SQL NULL, so the boxed value passed to boolValue is never
		// null. A NULL column therefore converts the same as a stored 0, and the other two
		// overloads behave alike.
		Short returnValue = rs.getShort(columnName);
		return ConstantsValue.boolValue(returnValue);
	}

	/**
	 * 通过字段索引获取可空的结果
	 */
	@Override
	public Boolean getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
		Short returnValue = rs.getShort(columnIndex);
		return ConstantsValue.boolValue(returnValue);
	}

	/**
	 * 通过 CallableStatement 获取可空的结果
	 */
	@Override
	public Boolean getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
		Short returnValue = cs.getShort(columnIndex);
		return ConstantsValue.boolValue(returnValue);
	}
}
