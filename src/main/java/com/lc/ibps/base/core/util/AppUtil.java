/*
 * Spring calls setApplicationContext once the bean is created and stores the context in a static
 * field, so plain static code can fetch beans by type without being a bean itself.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps the ApplicationContext for static bean look-ups.
 */
@Component
public class AppUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static <T> T getBean(Class<T> beanClass) {
		// The static field is null until Spring sets it, so a call made before then fails with a
		// NullPointerException.
		return context.getBean(beanClass);
	}
}
