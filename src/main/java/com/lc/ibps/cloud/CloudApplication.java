/*
 * Spring Boot entry point. It scans every package under com.lc.ibps and declares the gateway,
 * client white-IP and file-upload filters as beans.
 */
package com.lc.ibps.cloud;

import com.lc.ibps.cloud.bootstrap.AbstractCommandLineRunner;
import com.lc.ibps.cloud.filter.ClientWhiteIpFilter;
import com.lc.ibps.cloud.filter.FileUploadFilter;
import com.lc.ibps.cloud.filter.GatewayFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 服务启动类
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class CloudApplication extends AbstractCommandLineRunner {

	private static final Logger logger = LoggerFactory.getLogger(CloudApplication.class);

	public static void main(String[] args) {
		SpringApplication.run(CloudApplication.class, args);
	}

	/**
	 * Override of AbstractCommandLineRunner's ext hook. It logs readiness using the service name
	 * that the inherited appConfig reads from spring.application.name.
	 */
	@Override
	protected void ext() {
		logger.info("Service {} is ready.", appConfig.getName());
	}

	/**
	 * Each filter is created here with new, so Spring manages one instance of each.
	 */
	@Bean
	public GatewayFilter gatewayFilter() {
		return new GatewayFilter();
	}

	@Bean
	public ClientWhiteIpFilter clientWhiteIpFilter() {
		return new ClientWhiteIpFilter();
	}

	@Bean
	public FileUploadFilter fileUploadFilter() {
		return new FileUploadFilter();
	}
}
