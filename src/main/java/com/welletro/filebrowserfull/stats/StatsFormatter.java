package com.welletro.filebrowserfull.stats;

import java.util.Map;

/**
 * Turns the stored counters and values into the body StatsFacade uploads.
 */
public interface StatsFormatter {
	String format(Map<String, Integer> counters, Map<String, String> values) throws Exception;

	String getContentType();
}
