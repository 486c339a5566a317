/*
 * Counts API visits in a process-wide concurrent multiset keyed by API, local and server address
 * and status, and logs the running count with the duration.
 */
package common.base.tools.statistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.collect.ConcurrentHashMultiset;

public class ApiQpsStatisticsTools {
	private static final Logger logger = LoggerFactory.getLogger(ApiQpsStatisticsTools.class);
	private static final ConcurrentHashMultiset<String> visits = ConcurrentHashMultiset.create();

	// 计数并记录
	public static void addVisits(String apiName, String local, String server, int status, long duration) {
		String key = apiName + " " + local + " " + server + " " + status;
		// Multiset add returns the count before adding, so +1 gives the new total: the first visit
		// logs count=1.
		logger.info("visit {} count={} duration={}ms", key, visits.add(key, 1) + 1, duration);
	}
}
