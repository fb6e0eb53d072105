/*
 * Lets MyBatis keep a Map<String, Object> in a text column as JSON. Writes serialize the map with
 * fastjson into a string parameter. The three read overloads (by column name, by column index and
 * from a CallableStatement) share one pattern: fetch the string, then parse it only when the
 * column is not SQL NULL.
 */
package com.garralin.adf.dms.common.typehandler;

import com.alibaba.fastjson.JSON;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * @description: 类型处理器
 */
public class JsonTextToMapTypeHandler extends BaseTypeHandler<Map<String, Object>> {

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, Map<String, Object> parameter, JdbcType paramJdbcType) throws SQLException {
		// An empty map is written as {} rather than as NULL.
		String jsonStr = JSON.toJSONString(parameter);
		ps.setString(i, jsonStr);
	}

	@Override
	public Map<String, Object> getNullableResult(ResultSet rs, String columnName) throws SQLException {
		String returnValue = rs.getString(columnName);
		Map<String, Object> result = null;
		if (returnValue != null) {
			// Parsed into a raw Map, so the assignment is an unchecked cast. A NULL column skips
			// this and yields null rather than an empty map.
			result = JSON.parseObject(returnValue, Map.class);
		}
		return result;
	}

	@Override
	public Map<String, Object> getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
		String returnValue = rs.getString(columnIndex);
		Map<String, Object> result = null;
		if (returnValue != null) {
			result = JSON.parseObject(returnValue, Map.class);
		}
		return result;
	}

	@Override
	public Map<String, Object> getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
		String returnValue = cs.getString(columnIndex);
		Map<String, Object> result = null;
		if (returnValue != null) {
			result = JSON.parseObject(returnValue, Map.class);
		}
		return result;
	}
}
