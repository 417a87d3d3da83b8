/*
 * Puts HikTraceRestTemplateInterceptor at the front of the interceptors of every RestTemplate
 * bean. The injected list is read only inside a SmartInitializingSingleton callback, which Spring
 * runs after all singletons are created. By then, interceptors added during each template's setup
 * are already present and end up behind the tracing one.
 */
package com.hikvision.ga.common.boot.tracer.config;

import com.hikvision.ga.common.boot.tracer.reference.resttemplate.HikTraceRestTemplateInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

/**
 * 作用描述:RestTemplate调用链配置, 将HikTraceRestTemplateInterceptor放在拦截器列表首位
 */

@Configuration
@ConditionalOnClass(RestTemplate.class)
@AutoConfigureAfter(HikTracerConfig.class)
@ConditionalOnProperty(value = "hik.ga.tracer.enabled", matchIfMissing = true)
public class HikTracerRestTemplateConfig {

    /**
     * With required set to false and no RestTemplate beans, the field keeps this empty default and
     * the initializer loop does nothing.
     */
    @Autowired(required = false)
    List<RestTemplate> restTemplateList = Collections.emptyList();

    @Bean
    public HikTraceRestTemplateInterceptor hikTraceRestTemplateInterceptor() {
        return new HikTraceRestTemplateInterceptor();
    }

    /**
     * 将HikTraceRestTemplateInterceptor插入每个RestTemplate拦截器列表的首位
     */
    @Bean
    public SmartInitializingSingleton hikTraceRestTemplateInitializer(
                                                                                        HikTraceRestTemplateInterceptor hikTraceRestTemplateInterceptor) {
        return () -> {
            for (RestTemplate restTemplate : restTemplateList) {
                // The current interceptors are copied into a new ArrayList before inserting at
                // index 0, then set back. The list that getInterceptors returned is therefore
                // never changed in place.
                List<ClientHttpRequestInterceptor> list = new ArrayList<>(restTemplate.getInterceptors());
                list.add(0, hikTraceRestTemplateInterceptor);
                restTemplate.setInterceptors(list);
            }
        };
    }
}
