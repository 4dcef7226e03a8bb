/*
 * Resolves Spring placeholders from two sets of property files, the active profile's folder on the
 * classpath and the /etc/prime directory, and also provides a plain RestTemplate bean; components
 * under the common package are scanned, with AspectJ-style proxies enabled.
 */
package com.dortavik.rule.management.common.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.Ordered;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableAspectJAutoProxy
@ComponentScan(basePackages = { "com.dortavik.rule.management.common" })
public class ResourcePropertyConfig {


    // Static so Spring can create this post-processor before it instantiates the configuration
    // class itself.
    @Bean
    static PropertySourcesPlaceholderConfigurer configurer() throws IOException {
        PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

        String profile = System.getProperty("spring.profiles.active");
        profile = null == profile ? "local" : profile;

        Resource[] resources = resolver.getResources(String.format("classpath*:%s/*.properties", profile));

        List<Resource> externalizedResourcesList = new ArrayList<>();
        Resource[] externalizedResources = resolver.getResources("file:/etc/prime/*.properties");
        externalizedResourcesList.addAll(Arrays.asList(externalizedResources));

        // Classpath files are appended after the /etc/prime files, so for a duplicated key the
        // profile's classpath value wins, since later locations override earlier ones.
        externalizedResourcesList.addAll(Arrays.asList(resources));
        Resource[] allResources = externalizedResourcesList.toArray(new Resource[externalizedResourcesList.size()]);
        configurer.setLocations(allResources);
        // Makes this configurer run ahead of other ordered placeholder configurers.
        configurer.setOrder(Ordered.HIGHEST_PRECEDENCE);
        return configurer;
    }

    @Bean
    RestTemplate restTemplate() {
        return new RestTemplate();
    }

}
