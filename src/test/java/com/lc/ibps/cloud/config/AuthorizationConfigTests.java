/*
 * Checks AuthorizationConfig alone in a minimal context. Its URL rules merge built-in paths with
 * configured lists, and its service URLs are built from bound scheme, host and port settings that
 * have defaults.
 */
package com.lc.ibps.cloud.config;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class AuthorizationConfigTests {

	/**
	 * Each run starts a fresh context, so property values set for one run never carry into the
	 * next.
	 */
	private final ApplicationContextRunner runner = new ApplicationContextRunner()
			.withUserConfiguration(AuthorizationConfig.class);

	@Test
	void urlRulesIncludeTheBuiltInAndTheConfiguredLists() {
		// The lists are set in different forms, a comma list, an indexed entry and single values,
		// and all of them must bind.
		runner.withPropertyValues("authorization.ignore-urls=/open/**,/pub/info",
				"authorization.limit-urls[0]=/admin/**", "authorization.secret-urls=/pay/**",
				"authorization.ignore-permission-urls=/menu/**").run(context -> {
			AuthorizationConfig config = context.getBean(AuthorizationConfig.class);
			assertThat(config.isIgnoreUrl("/ibps/platform/v3/user/login")).isTrue();
			assertThat(config.isIgnoreUrl("/open/a/b")).isTrue();
			assertThat(config.isIgnoreUrl("/pub/info")).isTrue();
			assertThat(config.isIgnoreUrl("/ibps/user/list")).isFalse();
			// A path that is in neither the built-in nor the configured list is not ignored.
			assertThat(config.isIgnoreUrl("/platform/cache/system/flushAll")).isFalse();
			// With no setting, the default password is null.
			assertThat(config.getDefaultPassword()).isNull();
			assertThat(config.isSecretUrl("/ibps/log/log/save")).isTrue();
			assertThat(config.isSecretUrl("/pay/order")).isTrue();
			assertThat(config.isSecretUrl("/ibps/log/log/query")).isFalse();
			assertThat(config.isLimitUrl("/ibps/user/change/passwd")).isTrue();
			assertThat(config.isLimitUrl("/admin/users")).isTrue();
			assertThat(config.isLimitUrl("/ibps/user/list")).isFalse();
			// Permission checks are skipped for built-in menu paths and configured ones. As
			// /open/x shows, they are also skipped for every ignore-url.
			assertThat(config.isIgnorePermissionUrl("/ibps/auth/resources/getMenuData")).isTrue();
			assertThat(config.isIgnorePermissionUrl("/menu/tree")).isTrue();
			assertThat(config.isIgnorePermissionUrl("/open/x")).isTrue();
			assertThat(config.isIgnorePermissionUrl("/ibps/user/list")).isFalse();
		});
	}

	@Test
	void serviceUrlsComeFromTheBoundSettings() {
		runner.run(context -> {
			AuthorizationConfig config = context.getBean(AuthorizationConfig.class);
			assertThat(config.getHttpAccessTokenUrl()).isEqualTo("http://127.0.0.1:5200/authentication/apply");
			assertThat(config.getHttpContextUrl()).isEqualTo("http://127.0.0.1:5200/user/context");
			assertThat(config.getHttpHasApiGrantUrl()).isEqualTo("http://127.0.0.1:5300/auth/api/grant/has/api/grant");
		});
		runner.withPropertyValues("authorization.https.enable=true", "authorization.token.host=token.local",
				"authorization.token.port=7001", "authorization.token.verify-url=/verify",
				"authorization.platform.host=platform.local",
				"authorization.platform.port=7002", "authorization.context.port=7003").run(context -> {
			AuthorizationConfig config = context.getBean(AuthorizationConfig.class);
			assertThat(config.getHttpAccessTokenUrl()).isEqualTo("https://token.local:7001/authentication/apply");
			// verify-url is appended as given to the token host and port.
			assertThat(config.getHttpAccessTokenVerifyUrl()).isEqualTo("https://token.local:7001/verify");
			assertThat(config.getHttpHasAnonymousApiGrantUrl())
					.isEqualTo("https://platform.local:7002/auth/api/grant/has/anonymous/api/grant");
			assertThat(config.getHttpContextUrl()).isEqualTo("https://127.0.0.1:7003/user/context");
		});
	}
}
