package com.hikvision.ga.common.bic.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 网络域
 */
@Data
public class NetDomain {
  /**
   * 域Id
   */
  private int domainId;

  /**
   * 显示名称
   */
  private String displayName;

  /**
   * 是否为默认域
   */
  @JsonProperty("default")
  private boolean def;
}
