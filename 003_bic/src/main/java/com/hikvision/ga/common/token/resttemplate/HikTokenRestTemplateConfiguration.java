/*
 * Registers one TokenRepository bean. The default after the colon keeps the context starting when
 * the setting is absent, and executeEx then sends no token header for it.
 */
package com.hikvision.ga.common.token.resttemplate;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides the TokenRepository, with the token from the setting hik.ga.token.
 */
@Configuration
public class HikTokenRestTemplateConfiguration {

    @Bean
    public TokenRepository tokenRepository(@Value("${hik.ga.token:}") String token) {
        return new TokenRepository(token);
    }
}
