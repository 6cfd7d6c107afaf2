/*
 * Builds StatsFormatter instances. The only one here turns the counter and value maps into a
 * single JSON object and reports the matching content type.
 */
package com.welletro.filebrowserfull.stats;

import org.json.JSONObject;

import java.util.Map;

public final class StatsFormatterFactory {

	private StatsFormatterFactory() {
	}

	/**
	 * The default body is JSON: {"counters": {name: count, ...}, "values": {name: value, ...}}.
	 */
	public static StatsFormatter getDefaultFormatter() {
		return new StatsFormatter() {
			@Override
			public String format(Map<String, Integer> counters, Map<String, String> values) throws Exception {
				JSONObject json = new JSONObject();
				// Each map becomes a flat nested object, so dotted names stay whole keys, for
				// example {"rdp.connections.create": 3}.
				json.put("counters", new JSONObject(counters));
				json.put("values", new JSONObject(values));
				return json.toString();
			}

			@Override
			public String getContentType() {
				return "application/json";
			}
		};
	}
}
