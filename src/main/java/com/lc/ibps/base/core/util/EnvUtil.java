package com.lc.ibps.base.core.util;

import java.util.List;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Keeps the Spring Environment for static reads of the settings.
 */
@Component
public class EnvUtil implements EnvironmentAware {

	/**
	 * Null until Spring calls setEnvironment, so the getters below throw NullPointerException
	 * before then.
	 */
	private static Environment environment;

	@Override
	public void setEnvironment(Environment env) {
		environment = env;
	}

	public static String getProperty(String key, String defaultValue) {
		// The value is read on each call, so property sources added later take effect at once.
		return environment.getProperty(key, defaultValue);
	}

	public static <T> T getProperty(String key, Class<T> targetType) {
		return environment.getProperty(key, targetType);
	}

	public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
		return environment.getProperty(key, targetType, defaultValue);
	}

	/**
	 * The list bound under key, from both "key[0]=…" and "key=a,b"; null when unset.
	 */
	public static <T> List<T> getProperties(Environment env, String key, Class<T> targetType) {
		// This uses the env passed in, not the static one. For example, "a,b" and "key[0]=a,
		// key[1]=b" both give [a, b]. An empty result is null, not an empty list.
		return Binder.get(env).bind(key, Bindable.listOf(targetType)).orElse(null);
	}

	/**
	 * The object bound from the settings under key; null when none.
	 */
	public static <T> T getObjectProperty(Environment env, String key, Class<T> targetType) {
		// This also uses the env passed in, so it works before setEnvironment has run.
		return Binder.get(env).bind(key, Bindable.of(targetType)).orElse(null);
	}
}
