/*
 * This Spring configuration is active unless hik.ga.tracer.enabled is false. It registers
 * HikWebTracerLogFilter ahead of other servlet filters for all dispatcher types, enables AspectJ
 * proxying, and defines the HikTracerAspect and a Tracer bean. When Feign's Client is on the
 * classpath, it also adds a request interceptor and a response decoder. A primary error decoder is
 * added when ErrorDecoder.Default is present. As a CommandLineRunner, it hands component ID,
 * application name, installation index and server IP to HikTracerSlf4jLog after startup.
 */
package com.hikvision.ga.common.boot.tracer.config;

import com.hikvision.ga.common.boot.tracer.aspect.HikTracerAspect;
import com.hikvision.ga.common.boot.tracer.log.HikTracerSlf4jLog;
import com.hikvision.ga.common.boot.tracer.provider.HikWebTracerLogFilter;
import com.hikvision.ga.common.boot.tracer.reference.feign.HikTraceFeignDecoder;
import com.hikvision.ga.common.boot.tracer.reference.feign.HikTraceFeignErrorDecoder;
import com.hikvision.ga.common.boot.tracer.reference.feign.HikTraceFeignInterceptor;
import com.hikvision.ga.common.boot.tracer.tools.Tracer;

import feign.Client;
import feign.RequestInterceptor;
import feign.codec.Decoder;
import feign.codec.ErrorDecoder;

import java.util.regex.Pattern;

import javax.servlet.DispatcherType;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.HttpMessageConverters;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.netflix.feign.FeignAutoConfiguration;
import org.springframework.cloud.netflix.feign.support.ResponseEntityDecoder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * 作用描述:调用链覆盖配置类
 */
@Configuration
@EnableConfigurationProperties(HikTracerProperties.class)
@ConditionalOnProperty(value = "hik.ga.tracer.enabled", matchIfMissing = true)
@EnableAspectJAutoProxy
@Order(Ordered.HIGHEST_PRECEDENCE)
public class HikTracerConfig implements CommandLineRunner {

    /**
     * This value and the other three fall back to UNKNOWN when their property is absent, and all
     * four are consumed only in run.
     */
    @Value("${hik.ga.application.componentID:UNKNOWN}")
    private String componentId;

    @Value("${spring.application.name:UNKNOWN}")
    private String applicationName;

    @Value("${installation.index:UNKNOWN}")
    private String index;

    /**
     * 设备IP
     */
    @Value("${server.ip:UNKNOWN}")
    private String ip;

    /**
     * hik-trace-id链路信息生成处理Filter
     */
    @Bean
    public HikWebTracerLogFilter hikWebTracerLogFilter(HikTracerProperties hikTracerProperties) {
        // The skip pattern is compiled once, at bean creation. An invalid regular expression fails
        // startup with PatternSyntaxException.
        return new HikWebTracerLogFilter(Pattern.compile(hikTracerProperties.getSkipSleuthTraceUrl()));
    }

    /**
     * 注册链路追踪Filter,优先级最高
     */
    @Bean
    public FilterRegistrationBean addHikConvertSleuthFilter(HikWebTracerLogFilter hikWebTracerLogFilter) {
        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean(hikWebTracerLogFilter);
        // Listing all five dispatcher types lets the filter also see forwards, includes, error
        // dispatches and async redispatches, not only the initial request.
        filterRegistrationBean.setDispatcherTypes(DispatcherType.ASYNC, DispatcherType.ERROR, DispatcherType.FORWARD, DispatcherType.INCLUDE, DispatcherType.REQUEST);
        // Integer.MIN_VALUE is the lowest possible order value, placing this filter before any
        // filter with a higher order.
        filterRegistrationBean.setOrder(Integer.MIN_VALUE);
        return filterRegistrationBean;
    }

    /**
     * 根据配置初始化链路追踪日志相关的值
     */
    @Override
    public void run(String... strings) throws Exception {
        // init runs only once the context has started and CommandLineRunners are invoked, after
        // every bean above has been created.
        HikTracerSlf4jLog.init(componentId, applicationName, index, ip);
    }

    /**
     * 添加HikTraceFeignInterceptor
     */
    @Configuration
    @ConditionalOnClass({ Client.class })
    @AutoConfigureAfter(FeignAutoConfiguration.class)
    protected static class FeignTraceConfiguration {

        @Bean
        public RequestInterceptor HikTraceFeignInterceptor() {
            return new HikTraceFeignInterceptor();
        }

        // Replaces Spring Cloud's default decoder, so each Feign answer logs its CR line.
        @Bean
        public Decoder hikTraceFeignDecoder(ObjectFactory<HttpMessageConverters> messageConverters) {
            // Wrapping in ResponseEntityDecoder lets Feign methods declared to return
            // ResponseEntity receive one built around the body that HikTraceFeignDecoder decodes.
            return new ResponseEntityDecoder(new HikTraceFeignDecoder(messageConverters));
        }
    }

    @Bean
    @Primary
    @ConditionalOnClass(ErrorDecoder.Default.class)
    public HikTraceFeignErrorDecoder hikFeignErrorDecoder() {
        return new HikTraceFeignErrorDecoder();
    }

    @Bean
    public Tracer tracer() {
        return new Tracer();
    }

    @Bean
    public HikTracerAspect hikTracerAspect() {
        return new HikTracerAspect();
    }
    
}
