/*
 * Fills the current thread's SLF4J MDC with default logging keys and leaves any key that is
 * already there unchanged. It reads a copy of the context and adds the thread id, trace and span
 * ids from UniqueIdUtil, and server details from the ApplicationConfig bean. Request fields get
 * placeholder values.
 */
package com.lc.ibps.cloud.util;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;

public class MDCUtil {
    /**
     * 设置默认MDC
     */
    public static void setDefaultMDC() {
        // The copy is null when no context has been set yet, so a new map is used instead.
        Map<String, String> contextMap = MDC.getCopyOfContextMap();
        if (contextMap == null) {
            contextMap = new HashMap<>();
        }

        if (!contextMap.containsKey("threadid")) {
            contextMap.put("threadid", Thread.currentThread().getId() + "");
        }

        if (!contextMap.containsKey("operation")) {
            contextMap.put("operation", "NA");
        }

        if (!contextMap.containsKey("traceid")) {
            contextMap.put("traceid", UniqueIdUtil.getId());
        }

        if (!contextMap.containsKey("spanid")) {
            contextMap.put("spanid", UniqueIdUtil.getId());
        }

        ApplicationConfig applicationConfig = AppUtil.getBean(ApplicationConfig.class);

        // Only serverip is checked here, so if serverip is present the port and version keys are
        // not added, even when they are absent.
        if (!contextMap.containsKey("serverip")) {
            contextMap.put("serverip", applicationConfig.getIpAddress());
            contextMap.put("serverport", applicationConfig.getPort());
            contextMap.put("appversion", applicationConfig.getVersion());
        }

        if (!contextMap.containsKey("clientip")) {
            contextMap.put("clientip", "127.0.0.1");
        }

        if (!contextMap.containsKey("url")) {
            contextMap.put("url", "/");
        }

        if (!contextMap.containsKey("method")) {
            contextMap.put("method", "NA");
        }

        if (!contextMap.containsKey("headers")) {
            contextMap.put("headers", "{}");
        }

        if (!contextMap.containsKey("paramters")) {
            contextMap.put("paramters", "{}");
        }

        if (!contextMap.containsKey("uid")) {
            contextMap.put("uid", "NA");
        }

        // The edits go to a copy and only take effect here, where setContextMap replaces the
        // thread's whole context.
        MDC.setContextMap(contextMap);
    }
}
