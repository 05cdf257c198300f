/*
 * Builds the start and stop behaviour from the application and mail settings. build creates an
 * instance, and hook and initialization then act on it. hook returns the same instance, so calls
 * can be chained as build(...).hook().initialization(). The shutdown hook deletes the pid file,
 * and initialization only logs.
 */
package com.lc.ibps.cloud.bootstrap;

import cn.hutool.core.io.FileUtil;

import com.lc.ibps.base.core.bootstrap.BootstrapFactory;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.MailProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 应用启动与停止
 */
public class IbpsBootstrap implements BootstrapFactory {

	private static final Logger logger = LoggerFactory.getLogger(IbpsBootstrap.class);

	private final ApplicationConfig appConfig;

	private final MailProperties mailProperties;

	private IbpsBootstrap(ApplicationConfig appConfig, MailProperties mailProperties) {
		this.appConfig = appConfig;
		this.mailProperties = mailProperties;
	}

	/**
	 * The constructor is private, so this factory method is the only way to get an instance.
	 */
	public static IbpsBootstrap build(ApplicationConfig appConfig, MailProperties mailProperties) {
		return new IbpsBootstrap(appConfig, mailProperties);
	}

	/**
	 * On JVM shutdown, deletes the pid file that AbstractCommandLineRunner.savePid writes.
	 */
	public IbpsBootstrap hook() {
		// The JVM runs this thread on normal exit or on a termination signal. It re-reads the pid
		// path at that moment, so the file deleted is the one the current settings name.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			FileUtil.del(appConfig.getPidFileFullPath());
			logger.info("Application {} stopped, pidfile {} removed.", appConfig.getName(), appConfig.getPidFileFullPath());
		}));
		// Returning this allows initialization to be chained straight after.
		return this;
	}

	@Override
	public void initialization() {
		// Values are read live from the Environment. An unset key, such as spring.mail.host, is
		// logged as null.
		logger.info("Application {} version {} started at {}:{}, mail host: {}.", appConfig.getName(),
				appConfig.getVersion(), appConfig.getIpAddress(), appConfig.getPort(), mailProperties.getHost());
	}
}
