package com.jallatix.base.security;

import java.util.Map;

import org.json.JSONObject;

public final class JsonUtil {

	public static JSONObject mapToJson(Map<String, Object> map) {
		return new JSONObject(map);
	}
}
