/*
 * Enables AspectJ proxying and scans the common package for components. It also supplies the
 * RestTemplate bean that the rule-fetching service autowires to call the rule management server.
 */
package com.dortavik.rule.management.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableAspectJAutoProxy
@ComponentScan(basePackages = {"com.dortavik.rule.management.common"})
public class RuleEngineConfig {

  @Bean
  RestTemplate restTemplate() {
    return new RestTemplate();
  }

}
