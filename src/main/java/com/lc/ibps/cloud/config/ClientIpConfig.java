/*
 * Reads the client IP whitelist from client-ip.white on every call. The setting binds as a list
 * from either "a,b" or indexed entries.
 */
package com.lc.ibps.cloud.config;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class ClientIpConfig {

    @Autowired
    private Environment env;

    /**
     * 客户端IP白名单
     */
    public final static String whiteKey = "client-ip.white";

    public List<String> getWhite() {
        return EnvUtil.getProperties(env, whiteKey, String.class);
    }

    public boolean isWhite(String ip) {
        List<String> white = getWhite();
        return BeanUtils.isNotEmpty(white) && white.contains(ip);
    }
}
