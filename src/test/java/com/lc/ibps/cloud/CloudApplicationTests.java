/*
 * Boots the whole service on a random port with fixed secrets, a pid file path, and a two-server
 * Ribbon list named downstream that points back at this same server. It then checks the pid file,
 * the gateway, whitelist and upload filters, message-bundle discovery, the client-IP Ribbon rule,
 * metric tags and the logging MDC. Settings are changed through a top-precedence property source.
 * That source, the thread's request model and the MDC are all cleared after each test, so no test
 * sees another's leftovers.
 */
package com.lc.ibps.cloud;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.IbpsAutoConfigure;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.lc.ibps.cloud.util.MDCUtil;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.pid.file=${user.dir}/target/test-ibps-cloud.pid", "gateway.secret=gw-secret",
		"gateway.inner-secret=inner-secret", "application.ribbon-proxy=true",
		"downstream.ribbon.listOfServers=localhost:${local.server.port},127.0.0.1:${local.server.port}" })
@AutoConfigureMockMvc
class CloudApplicationTests {

	@Autowired
	private MockMvc mvc;

	@Autowired
	private TestRestTemplate http;

	@Autowired
	private ConfigurableEnvironment env;

	@Autowired
	private ApplicationConfig appConfig;

	// MockMvc serves requests on the test thread, so the thread-local model and the MDC it leaves
	// behind would otherwise reach the next test.
	@AfterEach
	void clear() {
		env.getPropertySources().remove("test");
		RequestLocal.setCurrent(null);
		MDC.clear();
	}

	// addFirst gives the setting top precedence and first removes any earlier source named test.
	// Each call therefore replaces the previous override, and only one key is overridden at a
	// time.
	private void setting(String key, Object value) {
		env.getPropertySources().addFirst(new MapPropertySource("test", Collections.singletonMap(key, value)));
	}

	@Test
	void startupWritesThePidFile() throws Exception {
		// On HotSpot the runtime name reads pid@host, so 12345@host gives 12345. The file must
		// hold exactly that text, with no newline.
		String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		File pidFile = new File(appConfig.getPidFileFullPath());
		assertThat(new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.UTF_8)).isEqualTo(pid);
	}

	@Test
	void gatewayRefusesCallsWithoutASecretInTheCallersLanguage() throws Exception {
		// A refused call still answers HTTP 200, with a JSON body whose state is 403. The message
		// follows Accept-Language, and zh-CN gives the Chinese text.
		mvc.perform(get("/any").header("Accept-Language", "zh-CN")).andExpect(status().isOk())
				.andExpect(jsonPath("$.state").value(403)).andExpect(jsonPath("$.message").value("非法请求"));
		// With en-US the cause reads "illegal request".
		mvc.perform(get("/any").header("Accept-Language", "en-US"))
				.andExpect(jsonPath("$.cause").value("illegal request"));
		// A wrong secret is refused just like a missing one. Either correct secret passes the
		// check, and the call then ends in 404 for /any.
		mvc.perform(get("/any").header("X-Authorization-gateway", "wrong")).andExpect(jsonPath("$.state").value(403));
		mvc.perform(get("/any").header("X-Authorization-gateway", "gw-secret")).andExpect(status().isNotFound());
		mvc.perform(get("/any").header("X-Authorization-inner", "inner-secret")).andExpect(status().isNotFound());
		// The health endpoint passes with no secret at all.
		mvc.perform(get("/actuator/health")).andExpect(status().isOk()).andExpect(jsonPath("$.status").value("UP"));
		// Once gateway.disable is true, the same secretless call gets 404 instead of 403, so the
		// flag must be read per request and not fixed at startup.
		setting("gateway.disable", "true");
		mvc.perform(get("/any")).andExpect(status().isNotFound());
	}

	@Test
	void gatewayBelievesTheClientHeaderOnlyWithASecret() throws Exception {
		// MockMvc's remote address is 127.0.0.1. Without a secret, the X-Authorization-client
		// header is ignored and the stored IP stays the caller's own.
		mvc.perform(get("/any").header("X-Authorization-client", "192.0.2.7"));
		assertThat(RequestLocal.getCurrent().getIp()).isEqualTo("127.0.0.1");
		// Sending the inner secret makes the header's address the client IP.
		mvc.perform(get("/any").header("X-Authorization-client", "192.0.2.7").header("X-Authorization-inner", "inner-secret"));
		assertThat(RequestLocal.getCurrent().getIp()).isEqualTo("192.0.2.7");
	}

	@Test
	void whiteListRefusesOtherAddresses() throws Exception {
		setting("client-ip.white", "192.0.2.1");
		mvc.perform(get("/actuator/health")).andExpect(jsonPath("$.state").value(403));
		setting("client-ip.white", "192.0.2.1,127.0.0.1");
		mvc.perform(get("/actuator/health")).andExpect(jsonPath("$.status").value("UP"));
	}

	@Test
	void uploadsOverTheLimitAreRefused() {
		HttpHeaders headers = new HttpHeaders();
		// The gateway secret is sent so that the gateway check passes and only the size limit can
		// refuse the upload.
		headers.set("X-Authorization-gateway", "gw-secret");
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		// 1100 * 1024 = 1,126,400 bytes, which is over 1MB (1,048,576), so the body carries the
		// size message. The 1000-byte upload passes and gets 404.
		assertThat(upload(http, headers, 1100 * 1024).getBody()).contains("文件过大，最大文件为：1MB");
		assertThat(upload(http, headers, 1000).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		// Streams the body instead of buffering it, so no length is computed before sending. The
		// test expects 500 for this case even at 1000 bytes.
		SimpleClientHttpRequestFactory chunked = new SimpleClientHttpRequestFactory();
		chunked.setBufferRequestBody(false);
		TestRestTemplate chunkedHttp = new TestRestTemplate(
				new RestTemplateBuilder().rootUri(http.getRootUri()).requestFactory(() -> chunked));
		assertThat(upload(chunkedHttp, headers, 1000).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
	}

	private ResponseEntity<String> upload(TestRestTemplate client, HttpHeaders headers, int size) {
		LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		// getFilename is overridden because Spring sends a resource without a filename as a plain
		// form field, not as a file part.
		body.add("file", new ByteArrayResource(new byte[size]) {
			@Override
			public String getFilename() {
				return "a.bin";
			}
		});
		return client.postForEntity("/upload", new HttpEntity<>(body, headers), String.class);
	}

	@Test
	void messageBundlesAreFoundInsideAJar(@Autowired IbpsAutoConfigure configure, @TempDir Path dir) throws Exception {
		// Builds a jar holding the i18n folder entry and an empty extra_zh_CN bundle. It is
		// exposed only through the thread's context class loader, which addBeannames is expected
		// to search.
		File jar = dir.resolve("bundles.jar").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("i18n/"));
			out.putNextEntry(new ZipEntry("i18n/extra_zh_CN.properties"));
		}
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		try (URLClassLoader jarLoader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, loader)) {
			thread.setContextClassLoader(jarLoader);
			ReloadableResourceBundleMessageSource source = new ReloadableResourceBundleMessageSource();
			// Expects the built-in messages basename plus extra, with its locale suffix _zh_CN
			// removed, both as classpath: names.
			configure.addBeannames(source);
			assertThat(source.getBasenameSet()).contains("classpath:i18n/messages", "classpath:i18n/extra");
		} finally {
			// Restored in finally so that later tests never load through the closed jar loader.
			thread.setContextClassLoader(loader);
		}
	}

	@Test
	void ribbonRulePrefersTheClientsOwnServer(@Autowired SpringClientFactory clients) {
		// The rule is taken from the downstream client's own Ribbon context, where the default
		// configuration supplies ClientIpRule.
		IRule rule = clients.getInstance("downstream", IRule.class);
		RequestLocalModel client = new RequestLocalModel();
		client.setIp("127.0.0.1");
		RequestLocal.setCurrent(client);
		assertThat(rule.choose(null).getHost()).isEqualTo("127.0.0.1");
		assertThat(rule.choose(null).getHost()).isEqualTo("127.0.0.1");
		RequestLocal.setCurrent(null);
		// With no model the rule falls back to round robin. Over two servers, the second pick
		// differs from the first and the third equals the first again.
		Server first = rule.choose(null);
		assertThat(rule.choose(null)).isNotEqualTo(first);
		assertThat(rule.choose(null)).isEqualTo(first);
	}

	@Test
	void loadBalancedRestTemplateReachesTheListedServer(@Autowired RestTemplate restTemplate) {
		// The service name downstream resolves through the Ribbon list to this same app, whose
		// health reply contains UP.
		assertThat(restTemplate.getForObject("http://downstream/actuator/health", String.class)).contains("UP");
	}

	@Test
	void metricsCarryTheApplicationTag(@Autowired MeterRegistry registry) {
		// Expects JVM memory meters tagged with application=ibps-cloud.
		assertThat(registry.get("jvm.memory.used").tag("application", "ibps-cloud").meters()).isNotEmpty();
	}

	@Test
	void defaultMdcKeepsWhatIsSet() {
		// A traceid already in the MDC must survive setDefaultMDC. The other keys get filled: a
		// non-blank spanid, the server IP and port from ApplicationConfig, the version setting and
		// the uid NA.
		MDC.put("traceid", "trace-1");
		MDCUtil.setDefaultMDC();
		assertThat(MDC.get("traceid")).isEqualTo("trace-1");
		assertThat(MDC.get("spanid")).isNotBlank();
		assertThat(MDC.get("serverip")).isEqualTo(appConfig.getIpAddress());
		assertThat(MDC.get("serverport")).isEqualTo(appConfig.getPort());
		assertThat(MDC.get("appversion")).isEqualTo(env.getProperty("application.version")).isNotBlank();
		assertThat(MDC.get("uid")).isEqualTo("NA");
	}
}
