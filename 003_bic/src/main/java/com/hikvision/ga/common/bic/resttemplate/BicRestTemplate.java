/*
 * Sends an HTTP call to a service whose base address is looked up by service id, and adds the
 * token header when a token is set. executeEx copies the caller's headers, adds the token, and
 * appends the path to the URL that baseUrl builds. RestTemplate then fills the {placeholders} and
 * converts the body to the requested type. baseUrl throws a BusinessException as soon as no
 * address is configured for the id, so no request is sent.
 */
package com.hikvision.ga.common.bic.resttemplate;

import com.hikvision.ga.common.BusinessException;
import com.hikvision.ga.common.CommonErrorCode;
import com.hikvision.ga.common.token.resttemplate.TokenRepository;

import java.util.Collections;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Calls a service configured in config.properties (@bic.&lt;serviceId&gt;.protocol/ip/port/context)
 * through the token RestTemplate, with the token as a request header.
 */
public class BicRestTemplate {

    static final String TOKEN_HEADER = "Token";

    private final BicConfigPropertiesRepository configPropertiesRepository;

    private final RestTemplate restTemplate;

    private final TokenRepository tokenRepository;

    public BicRestTemplate(BicConfigPropertiesRepository configPropertiesRepository, RestTemplate restTemplate,
                           TokenRepository tokenRepository) {
        this.configPropertiesRepository = configPropertiesRepository;
        this.restTemplate = restTemplate;
        this.tokenRepository = tokenRepository;
    }

    /**
     * @param configHead   the config.properties section the service stands in, for the error message
     * @param path         path below the service's context; its {placeholders} are filled from uriVariables
     * @param headers      extra request headers, or null
     * @param body         request body, or null
     * @param uriVariables placeholder values by name, or null
     * @return the typed response body
     */
    public <T> T executeEx(String configHead, String serviceId, String path, HttpMethod method, HttpHeaders headers,
                           Object body, ParameterizedTypeReference<T> responseType, Map<String, ?> uriVariables) {
        // Uses a fresh header set, so adding the token never changes the headers object the caller
        // passed in.
        HttpHeaders requestHeaders = new HttpHeaders();
        if (headers != null) {
            requestHeaders.putAll(headers);
        }
        String token = tokenRepository.getToken();
        // A null, empty or blank token adds no header at all, rather than an empty Token value.
        if (StringUtils.hasText(token)) {
            // set replaces any Token header the caller supplied, so the repository's token always
            // wins.
            requestHeaders.set(TOKEN_HEADER, token);
        }
        return restTemplate.exchange(baseUrl(configHead, serviceId) + path, method,
                new HttpEntity<>(body, requestHeaders), responseType,
                uriVariables == null ? Collections.<String, Object>emptyMap() : uriVariables).getBody();
    }

    private String baseUrl(String configHead, String serviceId) {
        // Only the address is checked for null; protocol and port go into the URL exactly as
        // returned.
        String ips = configPropertiesRepository.getPropertyIp(serviceId);
        if (ips == null) {
            throw new BusinessException(CommonErrorCode.RESOURCE_CONFIG_PROPERTIES.getCode(),
                    "config.properties has no address for " + configHead + "." + serviceId);
        }
        // A null context adds nothing, so the path follows the port directly.
        String context = configPropertiesRepository.getPropertyContext(serviceId);
        // Only the first entry of a comma-separated address list is used, through getFirstIp.
        return configPropertiesRepository.getPropertyProtocol(serviceId) + "://"
                + configPropertiesRepository.getFirstIp(ips) + ":"
                + configPropertiesRepository.getPropertyPort(serviceId)
                + (context == null ? "" : context);
    }
}
