/*
 * Runs the startup sequence once Spring Boot calls run: a logging hook, file utility and bootstrap
 * initialization, a font check, the subclass hook ext, and finally JVM, locale and IP logging plus
 * writing the process id to a pid file. Subclasses must supply ext and may override initLog, init
 * or the other steps. run fixes the order of the steps, so the pid file is written only after
 * every earlier step has returned. Settings come from the injected ApplicationConfig, the
 * SecurityProperties bean and the client IP property.
 */
package com.lc.ibps.cloud.bootstrap;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;

import com.lc.ibps.base.core.bootstrap.BootstrapFactory;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.util.AppFileUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.monitor.utils.JvmUtil;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.management.ManagementFactory;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.security.SecurityProperties;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 应用启动初始化配置
 */
public abstract class AbstractCommandLineRunner extends SpringBootServletInitializer implements CommandLineRunner, ApplicationListener<ContextRefreshedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractCommandLineRunner.class);

    @Autowired
    protected ApplicationConfig appConfig;

    /**
     * Only used in the IP log line that printLog writes.
     */
    @Value("${spring.cloud.client.ip-address}")
    protected String clientAssress;

    /**
     * Optional, so it stays null when no servlet context bean exists, and init passes that null
     * straight to AppFileUtil.init.
     */
    @Autowired(required = false)
	private ServletContext servletContext;

    @Autowired
    private SecurityProperties securityProperties;

    static {
        // Set in a static block so it takes effect when the class loads, before run. It asks
        // log4j2 to let child threads inherit the thread context map.
        System.setProperty("log4j2.isThreadContextMapInheritable", "true");
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
    }

    @Override
	public void run(String... args) throws Exception {
        // Steps run in this fixed order. An exception from any step except the font check stops
        // the steps after it, including the pid file write inside printLog.
        initLog();
        init();
		checkFontOfSim();
		ext();
		printLog();
	}

    protected abstract void ext();

    protected void initLog() {

    }

    protected void init() {
        AppFileUtil.init(servletContext);

        BootstrapFactory bootstrap = AppUtil.getBean(BootstrapFactory.class);
        bootstrap.initialization();
    }

    protected void savePid() {
    	// pid
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// RuntimeMXBean names usually take the form pid@host, so "12345@node1" yields "12345".
		String pid = name.split("@")[0];

		String fullFilePath = appConfig.getPidFileFullPath();
		File pidFile = null;
		try {
			pidFile = FileUtil.touch(fullFilePath);

			// The pid is written only if touch returns a readable regular file; otherwise nothing
			// is written, but the pid and the path are still logged.
			if (null != pidFile && pidFile.isFile() && pidFile.canRead()) {
				FileUtil.writeString(pid, pidFile, "UTF-8");
			}
		} catch (IORuntimeException e) {
			logger.error("pidfile write error", e);
			// If the pid file cannot be created or written, the JVM ends with status 1 instead of
			// continuing startup.
			System.exit(1);
		}

    	logger.info("PID ==> {}.", pid);
		logger.info("pidfile ==> {}.", fullFilePath);
    }

    protected void printLog() {
		JvmUtil.jvm();
		logger.info("Locale language ==> {}.", LocaleContextHolder.getLocale().getLanguage());
		logger.info("Locale ip address ==> {}.", clientAssress);

		savePid();

		// Logged only at trace level, and the password is replaced by asterisks.
		logger.trace("Security actuator user name:{}, password:{}", securityProperties.getUser().getName(), maskPassword(securityProperties.getUser().getPassword()));
	}

	private String maskPassword(String password) {
		// A blank or null password gives an empty string; otherwise there is one asterisk per
		// character, so "secret" becomes "******".
		if(StringUtil.isBlank(password)) return "";

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < password.length(); i++) {
			sb.append("*");
		}
		return sb.toString();
	}

	/**
     * 字体检查是否有宋体。
     */
    protected void checkFontOfSim() {
    	// Any exception while listing fonts is logged and swallowed, so this check never stops
    	// startup.
    	try {
	     	GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
	     	Font[] fonts=genv.getAllFonts();

	     	boolean isSim = false;
	 		for(Font font : fonts){
	 			// isSim becomes true if any installed font name contains 宋体; when none does, only
	 			// a warning is logged.
	 			if(font.getFontName().contains("宋体")){
	 				isSim = true;
	 			}
	 		}

	 		if(!isSim) {
	 			logger.warn("System font is not installed of '宋体'.");
	 		}
    	} catch (Exception e) {
    		logger.error("Get environment fonts error", e);
		}
 	}

}
