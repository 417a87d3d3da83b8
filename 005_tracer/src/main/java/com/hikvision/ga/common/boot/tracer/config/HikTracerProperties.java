package com.hikvision.ga.common.boot.tracer.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings under hik.ga.tracer.
 */
@Data
@ConfigurationProperties(prefix = "hik.ga.tracer")
public class HikTracerProperties {

    /**
     * Turns all tracing off when false.
     */
    private boolean enabled = true;

    /**
     * Paths within the application that are not traced, as a regular expression over the whole
     * path: by default the health and info endpoints, the favicon and static resources.
     */
    private String skipSleuthTraceUrl = "/health|/info|/favicon\\.ico|.+\\.(css|js|png|jpg|gif|ico|html)";
}
