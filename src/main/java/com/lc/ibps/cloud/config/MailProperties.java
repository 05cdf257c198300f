package com.lc.ibps.cloud.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The mail settings under spring.mail, bound by Spring Boot's own mail properties.
 */
@Component
@ConfigurationProperties(prefix = "spring.mail")
public class MailProperties extends org.springframework.boot.autoconfigure.mail.MailProperties {
}
