package com.lc.ibps.base.core.util;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class I18nUtil {

	/**
	 * The message for code in the current request's locale.
	 */
	public static String getMessage(String code) {
		// The locale follows the caller's Accept-Language: the tests get different texts for zh-CN
		// and en-US.
		return AppUtil.getBean(MessageSource.class).getMessage(code, null, LocaleContextHolder.getLocale());
	}
}
