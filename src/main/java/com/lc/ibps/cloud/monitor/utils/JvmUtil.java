/*
 * Logs a one-line snapshot of the running JVM, taken from the standard management beans at the
 * moment of the call.
 */
package com.lc.ibps.cloud.monitor.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JvmUtil {

	private static final Logger logger = LoggerFactory.getLogger(JvmUtil.class);

	/**
	 * Logs the JVM's name and version, its processors and the heap used and max.
	 */
	public static void jvm() {
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		// Dividing twice by 1024 turns bytes into whole megabytes and truncates. For example,
		// 1,610,612,736 bytes logs as 1536MB. An undefined maximum of -1 logs as 0.
		logger.info("JVM ==> {} {}, processors: {}, heap used: {}MB, heap max: {}MB.", runtime.getVmName(),
				runtime.getVmVersion(), Runtime.getRuntime().availableProcessors(), heap.getUsed() / 1024 / 1024,
				heap.getMax() / 1024 / 1024);
	}
}
