package com.dortavik;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example host: a Spring Boot service that includes the library. Its scan finds the library's
 * configuration classes, each of which declares a restTemplate bean, so overriding is allowed.
 */
@SpringBootApplication
public class ExampleApplication {

  public static void main(String[] args) {
    SpringApplication application = new SpringApplication(ExampleApplication.class);
    // Several configuration classes each declare a restTemplate bean, so without overriding the
    // context fails to start.
    application.setAllowBeanDefinitionOverriding(true);
    application.run(args);
  }
}
