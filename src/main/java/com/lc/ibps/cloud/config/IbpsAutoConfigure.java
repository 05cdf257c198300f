/*
 * Spring configuration that wires the platform's shared beans: a bootstrap built from the
 * application and mail settings, a load-balanced RestTemplate, a metrics tag naming the
 * application, and an i18n MessageSource. The message source reads all its options through
 * EnvUtil, so it depends on the envUtil bean. Its basenames come from scanning the i18n folder on
 * the classpath, whether that folder is a plain directory or sits inside a jar. Each bundle file
 * name is cut down to one shared basename by removing the configured language codes, so a bundle
 * is registered once however many languages it has.
 */
package com.lc.ibps.cloud.config;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.cloud.bootstrap.IbpsBootstrap;
import com.lc.ibps.cloud.ribbon.loadbalancer.BasicRibbonConfiguration;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.boot.autoconfigure.security.SecurityProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.web.client.RestTemplate;

/**
 * Ribbon clients without a configuration of their own fall back to BasicRibbonConfiguration.
 */
@Configuration
@RibbonClients(defaultConfiguration = BasicRibbonConfiguration.class)
@EnableConfigurationProperties(SecurityProperties.class)
public class IbpsAutoConfigure {
	private static final Logger logger = LoggerFactory.getLogger(IbpsAutoConfigure.class);

	@Autowired
	private ApplicationConfig appConfig;

	@Autowired
	private MailProperties mailProperties;

	@Bean
	public IbpsBootstrap bootstrap() {
		return IbpsBootstrap.build(appConfig, mailProperties).hook();
	}

	@Bean
	@LoadBalanced
	public RestTemplate restTemplate() {
		logger.debug("rest template initial.");
		return new RestTemplate();
	}

	@Bean
	public MeterRegistryCustomizer<MeterRegistry> meterRegistryCustomizer() {
		// Adds the common tag application=<configured name> to every meter this registry creates,
		// so metrics from several services can be told apart.
		return registry -> registry.config().commonTags("application", appConfig.getName());
	}

	@Bean("messageSource")
	@DependsOn("envUtil")
	public MessageSource messageSource() {
		final ReloadableResourceBundleMessageSource source = new ReloadableResourceBundleMessageSource();
		// 如果没有在语言资源文件找到对应的 code，就使用code
		boolean useCodeAsDefaultMessage = EnvUtil.getProperty("com.lc.messages.use-code-as-default-message", Boolean.class, true);
		source.setUseCodeAsDefaultMessage(useCodeAsDefaultMessage);
		// 给设置的秒数缓存文件对应的properties
		int cacheSeconds = EnvUtil.getProperty("com.lc.messages.cache-seconds", Integer.class, 0);
		source.setCacheSeconds(cacheSeconds);
		// 设置默认的encoding
		String defaultEncoding = EnvUtil.getProperty("com.lc.messages.default-encoding", "UTF-8");
		source.setDefaultEncoding(defaultEncoding);
		addBeannames(source);
		return source;
	}

	public void addBeannames(ReloadableResourceBundleMessageSource source){
		// Language codes are split on commas with no trimming; each code is later removed from the
		// file names to get the shared basename.
		String langs = EnvUtil.getProperty("com.lc.messages.langs", "zh_CN,en_US");
		Set<String> langSet = new HashSet<>(Arrays.asList(langs.split(",")));

		String i18nDir = EnvUtil.getProperty("com.lc.messages.dir", "i18n");
		String i18nBeannameFmt = EnvUtil.getProperty("com.lc.messages.beanname.fmt", "classpath:%s/%s");

		// Resources inside a jar give a URL path that is not a real file, so their folder is read
		// from the jar's entries instead.
		List<URL> urls = ResourceUtil.getResources(i18nDir);
		// Remembers the basenames already added, since messages_zh_CN and messages_en_US reduce to
		// the same name and several classpath roots may hold the same folder.
		Set<String> sourceSet = new HashSet<>();
		if(BeanUtils.isNotEmpty(urls)){
			for(URL url : urls){
				File i18nFile = new File(url.getFile());
				// The folder exists on disk, as when classes are not packed in a jar, so its
				// direct files are listed and subfolders are left out by the filter.
				if(FileUtil.exist(i18nFile) && FileUtil.isDirectory(i18nFile)){
					File[] bundleFiles = i18nFile.listFiles(new FileFilter() {
						@Override
						public boolean accept(File file) {
							return FileUtil.isFile(file);
						}
					});
					if(BeanUtils.isNotEmpty(bundleFiles)){
						for(File bundleFile : bundleFiles){
							String name = bundleFile.getName();
							// Keeps the text before the first dot, so messages_zh_CN.properties
							// becomes messages_zh_CN.
							name = name.split("\\.")[0];
							name = createBeanname(langSet, i18nBeannameFmt, i18nDir, name);
							if (!sourceSet.contains(name)) {
								sourceSet.add(name);
								source.addBasenames(name);
								logger.info("Add message source {}", name);
							}
						}
					}
				} else if (URLUtil.isJarURL(url)) {
					// Takes the path after the last "!/" and adds a slash: for a URL path of
					// file:/app.jar!/i18n the prefix is i18n/.
					String prefix = StrUtil.subAfter(url.getPath(), URLUtil.JAR_URL_SEPARATOR, true) + "/";
					for (JarEntry entry : Collections.list(URLUtil.getJarFile(url).entries())) {
						String entryName = entry.getName();
						// Only files directly inside the folder count: i18n/a/b.properties has a
						// slash after the prefix and is skipped.
						if (!entry.isDirectory() && entryName.startsWith(prefix) && entryName.indexOf('/', prefix.length()) < 0) {
							String name = createBeanname(langSet, i18nBeannameFmt, i18nDir, entryName.substring(prefix.length()).split("\\.")[0]);
							if (sourceSet.add(name)) {
								source.addBasenames(name);
								logger.info("Add message source {}", name);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Turns a file name into a basename: messages_zh_CN with langs zh_CN,en_US becomes messages_,
	 * then messages, then classpath:i18n/messages with the default format.
	 */
	private String createBeanname(Set<String> langSet, String i18nBeannameFmt, String i18nDir, String name){
		for(String lang : langSet){
			// replaceAll reads each code as a regular expression and removes every occurrence of
			// it, not only a suffix.
			name = name.replaceAll(lang, "");
		}
		if(name.endsWith("_")){
			name = name.substring(0, name.length()-1);
		}
		return String.format(i18nBeannameFmt, i18nDir, name);
	}

}
