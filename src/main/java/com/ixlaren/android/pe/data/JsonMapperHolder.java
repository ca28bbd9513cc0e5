/*
 * Holds one shared Jackson ObjectMapper, created once when the class loads, for parsing JSON such
 * as retry requests.
 */
package com.ixlaren.android.pe.data;

import org.codehaus.jackson.map.ObjectMapper;

public final class JsonMapperHolder {

	private static final ObjectMapper mapper;

	static {
		mapper = new ObjectMapper();
	}

	public static ObjectMapper getMapper() {
		return mapper;
	}

}
