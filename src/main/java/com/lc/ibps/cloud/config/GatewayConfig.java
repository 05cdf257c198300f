/*
 * Gateway check settings, read from the Environment on every call, so changes made at runtime
 * apply to the next request.
 */
package com.lc.ibps.cloud.config;

import com.lc.ibps.base.core.util.EnvUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class GatewayConfig {

    @Autowired
    private Environment env;

    /**
     * 是否关闭网关校验
     */
    public final static String disableKey = "gateway.disable";
    private boolean disable = false;

    /**
     * 不做网关校验的URL
     */
    public final static String ignoreUrlsKey = "gateway.ignore-urls";

    public boolean isDisable() {
        // This is false unless gateway.disable is set to true.
        return env.getProperty(disableKey, Boolean.class, this.disable);
    }

    public List<String> getIgnoreUrls() {
        // Returns null when gateway.ignore-urls is unset. The list accepts the comma form and the
        // indexed form.
        return EnvUtil.getProperties(env, ignoreUrlsKey, String.class);
    }
}
