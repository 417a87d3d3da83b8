/*
 * Registers HikTracerHandlerInterceptor with Spring MVC. The interceptor is built from the same
 * skip-URL pattern property as the tracing filter and is active under the same
 * hik.ga.tracer.enabled switch.
 */
package com.hikvision.ga.common.boot.tracer.config;

import com.hikvision.ga.common.boot.tracer.provider.HikTracerHandlerInterceptor;

import java.util.regex.Pattern;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * 作用描述:Tracer拦截器配置拦截
 */
@Configuration
@ConditionalOnProperty(value = "hik.ga.tracer.enabled", matchIfMissing = true)
@Order(999)
public class HikTracerMvcConfig extends WebMvcConfigurerAdapter {

    @Autowired
    BeanFactory beanFactory;

    @Bean
    public HikTracerHandlerInterceptor hikTracerHandlerInterceptor(HikTracerProperties hikTracerProperties) {
        // An invalid skip pattern fails bean creation here with PatternSyntaxException, just as it
        // does for the filter.
        return new HikTracerHandlerInterceptor(Pattern.compile(hikTracerProperties.getSkipSleuthTraceUrl()));
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The interceptor is fetched from the BeanFactory rather than constructed here, so MVC
        // uses the container-managed instance defined above.
        registry.addInterceptor(beanFactory.getBean(HikTracerHandlerInterceptor.class));
        super.addInterceptors(registry);
    }
}
