/*
 * Spring configuration that enables AspectJ-style proxies for aspects, scans the common package
 * for components, and registers one shared RestTemplate bean.
 */
package com.dortavik.rule.management.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableAspectJAutoProxy
@ComponentScan("com.dortavik.rule.management.common")
public class PropertySourceConfig {

  @Bean
  RestTemplate restTemplate(){
    // Default constructor: no custom interceptors, converters or request factory are set.
    return new RestTemplate();
  }

}
