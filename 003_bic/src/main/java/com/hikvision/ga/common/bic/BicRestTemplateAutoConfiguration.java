/*
 * Wires the client chain for the bic service directory. A config repository and a token-header
 * RestTemplate with configured timeouts are passed, with a TokenRepository, into BicRestTemplate.
 * That feeds BicRestService, which feeds BicRestFacade, so callers can inject any layer. The class
 * is ordered after HikTokenRestTemplateConfiguration.
 */
package com.hikvision.ga.common.bic;

import com.hikvision.ga.common.bic.api.BicRestFacade;
import com.hikvision.ga.common.bic.api.BicRestService;
import com.hikvision.ga.common.bic.resttemplate.BicConfigPropertiesRepository;
import com.hikvision.ga.common.bic.resttemplate.BicRestTemplate;
import com.hikvision.ga.common.token.resttemplate.HikTokenRestTemplateConfiguration;
import com.hikvision.ga.common.token.resttemplate.TokenHeader;
import com.hikvision.ga.common.token.resttemplate.TokenRepository;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * 通过BicRestTemplate调用bic服务
 */
@Configuration
@AutoConfigureAfter(value = {HikTokenRestTemplateConfiguration.class})
public class BicRestTemplateAutoConfiguration {

    // Connect timeout given to the RestTemplateBuilder's setConnectTimeout, which defaults to
    // 60000 (60 seconds in milliseconds) when the property is not set.
    @Value("${hik.ga.bic.resttemplate.connect.timeout:60000}")
    Integer connectTimeout;

    // Read timeout for the same builder, also 60000 when the property is absent.
    @Value("${hik.ga.bic.resttemplate.read.timeout:60000}")
    Integer readTimeout;

    @Bean
    public BicConfigPropertiesRepository bicConfigRepository() {
        return new BicConfigPropertiesRepository();
    }

    @Bean
    public RestTemplateBuilder restTemplateBuilder() {
        return new RestTemplateBuilder();
    }

    /**
     * 带token请求头的RestTemplate, 使用配置的连接和读取超时
     */
    @Bean(name = "hikTokenRestTemplate")
    @TokenHeader
    public RestTemplate hikTokenRestTemplate(RestTemplateBuilder restTemplateBuilder) {
        // Both timeouts are set on the injected builder before build, so every request through
        // this template uses them.
        return restTemplateBuilder.setConnectTimeout(connectTimeout).setReadTimeout(readTimeout).build();
    }

    @Bean
    public BicRestTemplate bicRestTemplate(BicConfigPropertiesRepository configPropertiesRepository,
                                           @Qualifier("hikTokenRestTemplate") RestTemplate defaultRestTemplate,
                                           TokenRepository tokenRepository) {
        // The qualifier picks the token-header template by bean name, so another RestTemplate bean
        // in the context is not used here.
        return new BicRestTemplate(configPropertiesRepository, defaultRestTemplate, tokenRepository);
    }

    @Bean
    public BicRestService bicRestService(BicRestTemplate bicRestTemplate) {
        return new BicRestService(bicRestTemplate);
    }

    @Bean
    public BicRestFacade bicRestFacade(BicRestService bicRestService) {
        return new BicRestFacade(bicRestService);
    }

}
