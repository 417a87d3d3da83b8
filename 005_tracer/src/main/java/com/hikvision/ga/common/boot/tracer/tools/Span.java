/*
 * Holds one trace span: trace id, span id, optional parent id and name, plus a growing list of
 * event names. A Span is made only through its Builder. Static helpers cut names down to a maximum
 * length and create new ids.
 */
package com.hikvision.ga.common.boot.tracer.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.springframework.util.StringUtils;

public class Span {
  /**
   * Names longer than this are cut by correctionName.
   */
  private static final int MAX_NAME_LENGTH = 128;
  private final String traceId;
  private final String spanId;
  private final String parentId;
  private final String name;
  /**
   * getLogs returns this list itself, so callers can change the span's events through it.
   */
  private Collection<String> logs;

  private Span(Builder builder) {
    this.traceId = builder.traceId;
    this.spanId = builder.spanId;
    this.parentId = builder.parentId;
    this.name = builder.name;
    this.logs = new ArrayList<>();
  }

  public String getTraceId() {
    return traceId;
  }

  public String getSpanId() {
    return spanId;
  }

  public String getParentId() {
    return parentId;
  }

  public String getName() {
    return name;
  }

  public Collection<String> getLogs() {
    return logs;
  }

  public void logEvent(String eventName) {
      logs.add(eventName);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private String traceId;
    private String spanId;
    private String parentId;
    private String name;

    /**
     * Package-private, so code outside this package starts with Span.builder().
     */
    Builder() {
    }

    public Builder traceId(String val) {
      traceId = val;
      return this;
    }

    public Builder spanId(String val) {
      spanId = val;
      return this;
    }

    public Builder parentId(String val) {
      parentId = val;
      return this;
    }

    public Builder name(String val) {
      name = val;
      return this;
    }

    public Span build() {
      return new Span(this);
    }
  }

  /**
   * Keeps the last 128 characters. A 200-character name becomes substring(72), which is characters
   * 72 to 199. Null and empty names are returned unchanged.
   */
  public static String correctionName(String name) {
    if (StringUtils.isEmpty(name)) {
      return name;
    }

    if (name.length() > MAX_NAME_LENGTH) {
      return name.substring(name.length() - MAX_NAME_LENGTH);
    }

    return name;
  }

  /**
   * A random UUID is 36 characters including four hyphens. Removing the hyphens gives a
   * 32-character hex id.
   */
  public static String createId() {
    return UUID.randomUUID().toString().replaceAll("-", "");
  }
}
