/*
 * Exposes the service's name, IP, port, version, pid file and ribbon-proxy flag. Each getter reads
 * the Spring Environment on every call, so a property source added at runtime, as the tests do,
 * takes effect at once without a restart. The key constants are public so that other code can
 * refer to the same settings.
 */
package com.lc.ibps.cloud.config;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class ApplicationConfig {

    @Autowired
    private Environment env;

    /**
     * 应用名称
     */
    public final static String nameKey = "spring.application.name";

    /**
     * 应用IP地址
     */
    public final static String ipAddressKey = "spring.cloud.client.ip-address";

    /**
     * 应用端口
     */
    public final static String portKey = "server.port";

    /**
     * 应用版本
     */
    public final static String versionKey = "application.version";

    /**
     * PID文件
     */
    public final static String pidFileKey = "spring.pid.file";

    /**
     * 是否把客户端IP交给ribbon选择服务
     */
    public final static String ribbonProxyKey = "application.ribbon-proxy";
    /**
     * Fallback for ribbonProxyKey. Nothing in this class assigns it, so an unset key reads as
     * false.
     */
    private boolean ribbonProxy = false;

    public String getName() {
        return env.getProperty(nameKey);
    }

    public String getIpAddress() {
        return env.getProperty(ipAddressKey);
    }

    public String getPort() {
        return env.getProperty(portKey);
    }

    public String getVersion() {
        return env.getProperty(versionKey);
    }

    /**
     * spring.pid.file, else "&lt;name&gt;.pid" in the working directory.
     */
    public String getPidFileFullPath() {
        // For example, with user.dir /srv/app and name ibps the default is /srv/app/ibps.pid. The
        // default string is built on every call, even when spring.pid.file is set.
        return env.getProperty(pidFileKey, System.getProperty("user.dir") + File.separator + getName() + ".pid");
    }

    public boolean isRibbonProxy() {
        // Environment conversion turns the text "true" or "false" into the boolean.
        return env.getProperty(ribbonProxyKey, Boolean.class, this.ribbonProxy);
    }
}
