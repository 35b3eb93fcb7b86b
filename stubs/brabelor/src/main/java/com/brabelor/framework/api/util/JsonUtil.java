// Stand-in for the platform's JSON helper (com.brabelor.framework), on Jackson; property names
// match without regard to case, unknown properties are ignored.
package com.brabelor.framework.api.util;

import com.brabelor.framework.api.exception.YssRuntimeException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.List;

public class JsonUtil {
	private static final ObjectMapper MAPPER = JsonMapper.builder()
			.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();

	public static <T> List<T> toList(String json, Class<T> clazz) {
		try {
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
		} catch (Exception e) {
			throw new YssRuntimeException("JSON解析失败: " + e.getMessage(), e);
		}
	}

	public static String toString(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (Exception e) {
			throw new YssRuntimeException("JSON生成失败: " + e.getMessage(), e);
		}
	}
}
