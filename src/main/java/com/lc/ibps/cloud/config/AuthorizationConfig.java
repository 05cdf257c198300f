/*
 * Holds authorization settings, and each accessor prefers a value from the Spring Environment and
 * falls back to a built-in field default. Four URL pattern sets are seeded in the constructor. On
 * every getter call, each set is extended with the list configured under its key, and the is*Url
 * methods test a path against the sets through StringValidator.isMatchUrl. The nested Service
 * subclasses describe the token, context and platform endpoints. The getHttp*Url methods join
 * protocol, host, port and path from them into absolute addresses, rebinding the endpoint objects
 * from the Environment on each call.
 */
package com.lc.ibps.cloud.config;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Registered as a Spring configuration bean so that env gets injected. Every accessor reads env,
 * so an instance created with new outside the container has a null env.
 */
@Configuration
public class AuthorizationConfig {

    @Autowired
    private Environment env;

    /**
     * 是否启用授权支持。
     */
    public final static String enableKey = "authorization.enable";
    /**
     * This default is used only when authorization.enable is absent. When the key is present, its
     * value wins and the getter falls back to true, not to this field.
     */
    private boolean enable = true;

    /**
     * 是否启用 AccessToken 过滤器开关。
     */
    public final static String accessTokenFilterEnableKey = "authorization.access-token-filter-enable";
    private boolean accessTokenFilterEnable = true;

    /**
     * 是否启用加密接口参数过滤器开关。
     */
    public final static String generatorFilterSecretEnableKey = "authorization.generator-filter-secrect-enable";
    private boolean generatorFilterSecretEnable = true;

    /**
     * 是否启用生成令牌过滤器开关。
     */
    public final static String generatorFilterEnableKey = "authorization.generator-filter-enable";
    private boolean generatorFilterEnable = true;

    /**
     * 是否启用验证令牌过滤器开关。
     */
    public final static String validatorFilterEnableKey = "authorization.validator-filter-enable";
    private boolean validatorFilterEnable = true;

    /**
     * 是否启用权限过滤器开关。
     */
    public final static String permissionFilterEnableKey = "authorization.permission-filter-enable";
    private boolean permissionFilterEnable = true;

    /**
     * default client id.
     */
    public final static String defaultClientKey = "authorization.default-client";
    /**
     * Returned when authorization.default-client is absent, so the default client id is "ibps".
     */
    private String defaultClient = "ibps";

    /**
     * default secret key.
     */
    public final static String defaultSecretKey = "authorization.default-secret";
    private String defaultSecret = "YOUR_CLIENT_SECRET";

    /**
     * default user name.
     */
    public final static String defaultUsernameKey = "authorization.default-username";
    private String defaultUsername = "admin";

    /**
     * default user password.
     */
    public final static String defaultPasswordKey = "authorization.default-password";
    /**
     * Has no built-in value, so getDefaultPassword returns null unless
     * authorization.default-password is configured.
     */
    private String defaultPassword;

    /**
     * 需要参数加密的请求地址。
     */
    public final static String secretUrlsKey = "authorization.secret-urls";
    /**
     * The set starts with the constructor's patterns and only grows. getSecretUrls adds the
     * configured entries on every call and nothing removes them; the set absorbs repeated merges
     * of the same entries.
     */
    private final Set<String> secretUrls = new HashSet<String>(16);


    /**
     * 忽略URL
     */
    public final static String ignoreUrlsKey = "authorization.ignore-urls";
    /**
     * Follows the same growth rule as secretUrls. It holds paths that isIgnoreUrl and
     * isIgnorePermissionUrl treat as exempt.
     */
    private final Set<String> ignoreUrls = new HashSet<String>(16);


    /**
     * 不校验的权限
     */
    public final static String ignorePermissionUrlsKey = "authorization.ignore-permission-urls";
    /**
     * Holds extra paths that are exempt from the permission check only. It is seeded in the
     * constructor and extended by getIgnorePermissionUrls.
     */
    private final Set<String> ignorePermissionUrls = new HashSet<String>(16);

    /**
     * 限制URL
     */
    public final static String limitUrlsKey = "authorization.limit-urls";
    /**
     * Starts with only the change-password pattern and grows through getLimitUrls.
     */
    private final Set<String> limitUrls = new HashSet<String>(16);

    /**
     * 日志API调用开关
     */
    public final static String logApiInvokeEnableKey = "authorization.log-api-invoke.enable";
    /**
     * Off by default. Unlike the filter switches, isLogApiInvokeEnable passes this field as its
     * getProperty fallback.
     */
    private boolean logApiInvokeEnable = false;


    /**
     * 是否启用 httpclient
     */
    public final static String httpclientEnableKey = "authorization.httpclient.enable";
    private boolean httpclientEnable = false;


    /**
     * 是否启用 https
     */
    public final static String httpsEnableKey = "authorization.https.enable";
    private boolean httpsEnable = false;


    /**
     * 支持调用上下文
     */
    public final static String contextKey = "authorization.context";
    private Context context = Context.getInstance();


    /**
     * 令牌
     */
    public final static String tokenKey = "authorization.token";
    private Token token = Token.getInstance();


    /**
     * 平台
     */
    public final static String platformKey = "authorization.platform";
    private Platform platform = Platform.getInstance();


    public AuthorizationConfig() {
        this.ignoreUrls.add("/**/authorize/apply");
        this.ignoreUrls.add("/**/authentication/apply");
        this.ignoreUrls.add("/**/authentication/switch");
        this.ignoreUrls.add("/**/authentication/switch/exit");
        this.ignoreUrls.add("/**/authentication/verify");
        this.ignoreUrls.add("/**/user/captcha");
        this.ignoreUrls.add("/**/user/login");
        this.ignoreUrls.add("/**/user/login/apply");
        this.ignoreUrls.add("/**/user/open");
        this.ignoreUrls.add("/**/user/open/tenant");
        this.ignoreUrls.add("/**/user/register");
        this.ignoreUrls.add("/**/saas/tenant/open");
        this.ignoreUrls.add("/**/saas/tenant/register");
        this.ignoreUrls.add("/**/saas/tenant/user/register");
        this.ignoreUrls.add("/**/user/forget");
        this.ignoreUrls.add("/**/user/send/sms");
        this.ignoreUrls.add("/**/user/send/captcha");
        this.ignoreUrls.add("/**/user/send/sms/tenant");
        this.ignoreUrls.add("/**/user/reset/passwd/vo");
        this.ignoreUrls.add("/**/auth/user/security/getDefaultUserSecurity");
        this.ignoreUrls.add("/**/auth/api/grant/has/anonymous/api/grant");
        this.ignoreUrls.add("/**/auth/api/grant/has/api/grant");
        this.ignoreUrls.add("/**/auth/api/grant/has/anonymous/api/grant/full");
        this.ignoreUrls.add("/**/auth/api/grant/has/api/grant/full");
        this.ignoreUrls.add("/**/service/demo/query");
        this.ignoreUrls.add("/**/common/info/system");
        this.ignoreUrls.add("/**/bpm/info/system");
        this.ignoreUrls.add("/**/javamelody");
        this.ignoreUrls.add("/**/socket/enabled");
        this.ignoreUrls.add("/**/socket/ws/url/local");
        this.ignoreUrls.add("/**/socket/ws/urls");
        this.ignoreUrls.add("/**/gateway/dynamic/route");
        this.ignoreUrls.add("/**/international/res/getLocales");
        this.ignoreUrls.add("/**/ibps/socket/**");
        this.ignoreUrls.add("/ibps/socket/**");
        this.ignoreUrls.add("/authorize/apply");
        this.ignoreUrls.add("/authentication/apply");
        this.ignoreUrls.add("/authentication/switch");
        this.ignoreUrls.add("/authentication/switch/exit");
        this.ignoreUrls.add("/authentication/verify");
        this.ignoreUrls.add("/user/captcha");
        this.ignoreUrls.add("/user/login");
        this.ignoreUrls.add("/user/login/apply");
        this.ignoreUrls.add("/user/open");
        this.ignoreUrls.add("/user/open/tenant");
        this.ignoreUrls.add("/user/register");
        this.ignoreUrls.add("/saas/tenant/register");
        this.ignoreUrls.add("/saas/tenant/user/register");
        this.ignoreUrls.add("/user/forget");
        this.ignoreUrls.add("/user/send/sms");
        this.ignoreUrls.add("/user/send/captcha");
        this.ignoreUrls.add("/user/send/sms/tenant");
        this.ignoreUrls.add("/user/reset/passwd/vo");
        this.ignoreUrls.add("/auth/user/security/getDefaultUserSecurity");
        this.ignoreUrls.add("/auth/api/grant/has/anonymous/api/grant");
        this.ignoreUrls.add("/auth/api/grant/has/api/grant");
        this.ignoreUrls.add("/auth/api/grant/has/anonymous/api/grant/full");
        this.ignoreUrls.add("/auth/api/grant/has/api/grant/full");
        this.ignoreUrls.add("/service/demo/query");
        this.ignoreUrls.add("/common/info/system");
        this.ignoreUrls.add("/bpm/info/system");
        this.ignoreUrls.add("/javamelody");
        this.ignoreUrls.add("/socket/enabled");
        this.ignoreUrls.add("/socket/ws/url/local");
        this.ignoreUrls.add("/socket/ws/urls");
        this.ignoreUrls.add("/gateway/dynamic/route");

        // Documentation, static asset and monitoring paths, again listed in prefixed and root
        // forms.
        this.ignoreUrls.add("/**/v2/api-docs");
        this.ignoreUrls.add("/**/swagger-ui.html");
        this.ignoreUrls.add("/**/swagger-ui/**");
        this.ignoreUrls.add("/**/swagger-resources/**");
        this.ignoreUrls.add("/**/swagger-resources");
        this.ignoreUrls.add("/**/doc.html");
        this.ignoreUrls.add("/**/webjars/**");
        this.ignoreUrls.add("/**/img/**");
        this.ignoreUrls.add("/**/csrf");
        this.ignoreUrls.add("/**/health");
        this.ignoreUrls.add("/**/env");
        this.ignoreUrls.add("/**/prometheus");
        this.ignoreUrls.add("/**/favicon.ico");
        this.ignoreUrls.add("/**/cat/s/router");

        this.ignoreUrls.add("/v2/api-docs");
        this.ignoreUrls.add("/swagger-ui.html");
        this.ignoreUrls.add("/swagger-ui/**");
        this.ignoreUrls.add("/swagger-resources/**");
        this.ignoreUrls.add("/swagger-resources");
        this.ignoreUrls.add("/doc.html");
        this.ignoreUrls.add("/webjars/**");
        this.ignoreUrls.add("/img/**");
        this.ignoreUrls.add("/csrf");
        this.ignoreUrls.add("/health");
        this.ignoreUrls.add("/env");
        this.ignoreUrls.add("/prometheus");
        this.ignoreUrls.add("/favicon.ico");
        this.ignoreUrls.add("/cat/s/router");
        this.ignoreUrls.add("/international/res/getLocales");

        // Paths that still need authorization but skip the permission check.
        this.ignorePermissionUrls.add("/**/auth/sub/system/findCurrentUserSubSystem");
        this.ignorePermissionUrls.add("/**/auth/resources/getMenuData");
        this.ignorePermissionUrls.add("/auth/sub/system/findCurrentUserSubSystem");
        this.ignorePermissionUrls.add("/auth/resources/getMenuData");

        // Starts as the only limit pattern, and configuration can add more.
        this.limitUrls.add("/**/user/change/passwd");

		// Starts as the only secret patterns, and configuration can add more.
		this.secretUrls.add("/**/log/log/save");
		this.secretUrls.add("/**/log/log/saveLogs");
    }

    public boolean isSecretUrl(String url) {
        // Goes through getSecretUrls, so each check first merges the configured list into the set
        // and then matches against it.
        return StringValidator.isMatchUrl(url, getSecretUrls());
    }

    public boolean isIgnoreUrl(String url) {
        // True when the path matches any pattern in the merged ignore set; for example,
        // "/user/login" is listed literally.
        return StringValidator.isMatchUrl(url, getIgnoreUrls());
    }

    public boolean isIgnorePermissionUrl(String url) {
        // Short-circuits on the ignore set. Every URL that skips authorization therefore also
        // skips permission checks, and ignorePermissionUrls only adds to that.
        return StringValidator.isMatchUrl(url, getIgnoreUrls()) || StringValidator.isMatchUrl(url, getIgnorePermissionUrls());
    }

    public boolean isLimitUrl(String url) {
        // True when the path matches a pattern from getLimitUrls, which merges configured entries
        // first.
        return StringValidator.isMatchUrl(url, getLimitUrls()) || StringValidator.isMatchUrl(url, getLimitUrls());
    }

    public Set<String> getSecretUrls() {
        // EnvUtil returns the configured list for the key. When the list is non-empty, its entries
        // are added to the shared set. The field itself is returned, not a copy, so a caller that
        // changes it affects later checks.
        List<String> secretUrls = EnvUtil.getProperties(env, secretUrlsKey, String.class);
        if (BeanUtils.isNotEmpty(secretUrls)) {
            this.secretUrls.addAll(secretUrls);
        }
        return this.secretUrls;
    }

    public Set<String> getIgnoreUrls() {
        // Same merge-then-return steps as getSecretUrls, applied to the ignore patterns.
        List<String> ignoreUrls = EnvUtil.getProperties(env, ignoreUrlsKey, String.class);
        if (BeanUtils.isNotEmpty(ignoreUrls)) {
            this.ignoreUrls.addAll(ignoreUrls);
        }
        return this.ignoreUrls;
    }

    public Set<String> getIgnorePermissionUrls() {
        // Same merge-then-return steps as getSecretUrls, applied to the permission-exempt
        // patterns.
        List<String> ignorePermissionUrls = EnvUtil.getProperties(env, ignorePermissionUrlsKey, String.class);
        if (BeanUtils.isNotEmpty(ignorePermissionUrls)) {
            this.ignorePermissionUrls.addAll(ignorePermissionUrls);
        }
        return this.ignorePermissionUrls;
    }

    public Set<String> getLimitUrls() {
        // Same merge-then-return steps as getSecretUrls, applied to the limit patterns.
        List<String> limitUrls = EnvUtil.getProperties(env, limitUrlsKey, String.class);
        if (BeanUtils.isNotEmpty(limitUrls)) {
            this.limitUrls.addAll(limitUrls);
        }
        return this.limitUrls;
    }

    public boolean isEnable() {
        // containsProperty picks the source. If the key is set, its value is converted to Boolean,
        // so authorization.enable=false gives false, and a null result falls back to true. Only an
        // absent key uses the field.
        if (env.containsProperty(enableKey)) {
            return env.getProperty(enableKey, Boolean.class, true);
        }
        return this.enable;
    }

    public boolean isAccessTokenFilterEnable() {
        // Same lookup rule as isEnable: a present key wins with true as its fallback, and an
        // absent key uses the field, which is true.
        if (env.containsProperty(accessTokenFilterEnableKey)) {
            return env.getProperty(accessTokenFilterEnableKey, Boolean.class, true);
        }
        return this.accessTokenFilterEnable;
    }

    public boolean isGeneratorFilterEnable() {
        // Same lookup rule as isEnable, for the token generator filter switch.
        if (env.containsProperty(generatorFilterEnableKey)) {
            return env.getProperty(generatorFilterEnableKey, Boolean.class, true);
        }
        return this.generatorFilterEnable;
    }

    public boolean isGeneratorFilterSecretEnable() {
        // Same lookup rule as isEnable, for the parameter-encryption filter switch.
        if (env.containsProperty(generatorFilterSecretEnableKey)) {
            return env.getProperty(generatorFilterSecretEnableKey, Boolean.class, true);
        }
        return this.generatorFilterSecretEnable;
    }

    public boolean isValidatorFilterEnable() {
        // Same lookup rule as isEnable, for the token validator filter switch.
        if (env.containsProperty(validatorFilterEnableKey)) {
            return env.getProperty(validatorFilterEnableKey, Boolean.class, true);
        }
        return this.validatorFilterEnable;
    }

    public boolean isPermissionFilterEnable() {
        // Same lookup rule as isEnable, for the permission filter switch.
        if (env.containsProperty(permissionFilterEnableKey)) {
            return env.getProperty(permissionFilterEnableKey, Boolean.class, true);
        }
        return this.permissionFilterEnable;
    }

    public String getDefaultClient() {
        if (env.containsProperty(defaultClientKey)) {
            // A present key returns its value with the field as fallback, and an absent key
            // returns the field. Either way, an unset client resolves to "ibps".
            return env.getProperty(defaultClientKey, defaultClient);
        }
        return this.defaultClient;
    }

    public String getDefaultSecret() {
        if (env.containsProperty(defaultSecretKey)) {
            // Same lookup rule as getDefaultClient, applied to the secret.
            return env.getProperty(defaultSecretKey, defaultSecret);
        }
        return this.defaultSecret;
    }

    public String getDefaultUsername() {
        if (env.containsProperty(defaultUsernameKey)) {
            // Same lookup rule as getDefaultClient, so an unset username resolves to "admin".
            return env.getProperty(defaultUsernameKey, defaultUsername);
        }
        return defaultUsername;
    }

    public String getDefaultPassword() {
        if (env.containsProperty(defaultPasswordKey)) {
            // Both branches fall back to defaultPassword, which has no initializer, so an unset
            // password is null.
            return env.getProperty(defaultPasswordKey, defaultPassword);
        }
        return defaultPassword;
    }

    public boolean isLogApiInvokeEnable() {
        if (env.containsProperty(logApiInvokeEnableKey)) {
            // Here the fallback is the field itself, so a present value that converts to null
            // still gives false.
            return env.getProperty(logApiInvokeEnableKey, Boolean.class, this.logApiInvokeEnable);
        }

        return this.logApiInvokeEnable;
    }

    public boolean isHttpclientEnable() {
        if (env.containsProperty(httpclientEnableKey)) {
            // A present value that converts to null falls back to the field, which is false.
            return env.getProperty(httpclientEnableKey, Boolean.class, this.httpclientEnable);
        }
        return this.httpclientEnable;
    }

    public boolean isHttpsEnable() {
        if (env.containsProperty(httpsEnableKey)) {
            // Decides the scheme for every address that getHttp*Url builds.
            return env.getProperty(httpsEnableKey, Boolean.class, this.httpsEnable);
        }
        return this.httpsEnable;
    }

    public Context getContext() {
        // The context is bound from configuration on every call. When EnvUtil returns null, the
        // default instance created with this object is returned.
        Context c = EnvUtil.getObjectProperty(env, contextKey, Context.class);
        if (c != null) {
            return c;
        }
        return this.context;
    }

    public Token getToken() {
        // Same rebinding on each call as getContext, falling back to the default Token.
        Token t = EnvUtil.getObjectProperty(env, tokenKey, Token.class);
        if (t != null) {
            return t;
        }
        return this.token;
    }

    public Platform getPlatform() {
        // Same rebinding on each call as getContext, falling back to the default Platform.
        Platform p = EnvUtil.getObjectProperty(env, platformKey, Platform.class);
        if (p != null) {
            return p;
        }
        return this.platform;
    }

    private String getHttpProtocol() {
        if (isHttpsEnable()) {
            return "https://";
        }
        return "http://";
    }

    public String getHttpAccessTokenUrl() {
        if (BeanUtils.isNotEmpty(getToken())) {
            return this.getHttpProtocol() + getToken().getHost() + ":" + getToken().getPort() + getToken().getUrl();
        }
        return "";
    }

    public String getHttpAccessTokenVerifyUrl() {
        if (BeanUtils.isNotEmpty(getToken())) {
            return this.getHttpProtocol() + getToken().getHost() + ":" + getToken().getPort() + getToken().getVerifyUrl();
        }
        return "";
    }

    public String getHttpAccessTokenVerifyDefaultUrl() {
        if (BeanUtils.isNotEmpty(getToken())) {
            return this.getHttpProtocol() + getToken().getHost() + ":" + getToken().getPort() + getToken().getVerifyDefaultUrl();
        }
        return "";
    }

    public String getHttpContextUrl() {
        if (BeanUtils.isNotEmpty(getContext())) {
            return this.getHttpProtocol() + getContext().getHost() + ":" + getContext().getPort() + getContext().getUrl();
        }
        return "";
    }

    public String getHttpLogApiInvokeUrl() {
        if (BeanUtils.isNotEmpty(getContext())) {
            return this.getHttpProtocol() + getPlatform().getHost() + ":" + getPlatform().getPort() + getPlatform().getLogApiInvokeUrl();
        }
        return "";
    }

    public String getHttpHasAnonymousApiGrantUrl() {
        if (BeanUtils.isNotEmpty(getContext())) {
            return this.getHttpProtocol() + getPlatform().getHost() + ":" + getPlatform().getPort() + getPlatform().getHasAnonymousApiGrantUrl();
        }
        return "";
    }

    public String getHttpHasApiGrantUrl() {
        if (BeanUtils.isNotEmpty(getContext())) {
            return this.getHttpProtocol() + getPlatform().getHost() + ":" + getPlatform().getPort() + getPlatform().getHasApiGrantUrl();
        }
        return "";
    }

    public static class Service {

        protected String host = "127.0.0.1";

        protected int port = 5100;

        protected String profix = "/ibps";

        public Service() {
        }

        /**
         * Replaces only host and port; profix keeps "/ibps".
         */
        public Service(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getProfix() {
            return profix;
        }

        public void setProfix(String profix) {
            this.profix = profix;
        }
    }

    public static class Token extends Service {

        /**
         * Paths are appended directly after host:port by the token URL builders.
         */
        private String url = "/authentication/apply";

        private String verifyUrl = "/authentication/verify";

        private String verifyDefaultUrl = "/authentication/verify/default";

        /**
         * Returns a new instance on each call, with port 5200 instead of the inherited 5100 and
         * all other fields at their defaults.
         */
        public static Token getInstance() {
            Token t = new Token();
            t.setPort(5200);
            return t;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getVerifyUrl() {
            return verifyUrl;
        }

        public void setVerifyUrl(String verifyUrl) {
            this.verifyUrl = verifyUrl;
        }

        public String getVerifyDefaultUrl() {
            return verifyDefaultUrl;
        }

        public void setVerifyDefaultUrl(String verifyDefaultUrl) {
            this.verifyDefaultUrl = verifyDefaultUrl;
        }
    }

    public static class Platform extends Service {

        /**
         * Paths that the platform URL builders append after host:port.
         */
        private String logApiInvokeUrl = "/auth/api/grant/log/apiInvoke";

        private String hasAnonymousApiGrantUrl = "/auth/api/grant/has/anonymous/api/grant";

        private String hasApiGrantUrl = "/auth/api/grant/has/api/grant";

        /**
         * Returns a new instance on each call, with port 5300 and the other fields at their
         * defaults.
         */
        public static Platform getInstance() {
            Platform p = new Platform();
            p.setPort(5300);
            return p;
        }

        public String getLogApiInvokeUrl() {
            return logApiInvokeUrl;
        }

        public void setLogApiInvokeUrl(String logApiInvokeUrl) {
            this.logApiInvokeUrl = logApiInvokeUrl;
        }

        public String getHasAnonymousApiGrantUrl() {
            return hasAnonymousApiGrantUrl;
        }

        public void setHasAnonymousApiGrantUrl(String hasAnonymousApiGrantUrl) {
            this.hasAnonymousApiGrantUrl = hasAnonymousApiGrantUrl;
        }

        public String getHasApiGrantUrl() {
            return hasApiGrantUrl;
        }

        public void setHasApiGrantUrl(String hasApiGrantUrl) {
            this.hasApiGrantUrl = hasApiGrantUrl;
        }
    }

    public static class Context extends Service {

        private String url = "/user/context";

        /**
         * Returns a new instance on each call, with port 5200, the same port the token endpoint
         * uses.
         */
        public static Context getInstance() {
            Context c = new Context();
            c.setPort(5200);
            return c;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

}
