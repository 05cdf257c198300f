package com.lc.ibps.base.web.util;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppFileUtil {

	private static final Logger logger = LoggerFactory.getLogger(AppFileUtil.class);

	private static String appRootPath;

	/**
	 * Records the application's root folder: the context's real path of "/", or the working
	 * directory when there is no context.
	 */
	public static void init(ServletContext servletContext) {
		// getRealPath can return null, for example when the container has no document root on
		// disk. The working directory is used then.
		String realPath = servletContext == null ? null : servletContext.getRealPath("/");
		appRootPath = realPath == null ? System.getProperty("user.dir") : realPath;
		logger.info("Application root path ==> {}.", appRootPath);
	}
}
