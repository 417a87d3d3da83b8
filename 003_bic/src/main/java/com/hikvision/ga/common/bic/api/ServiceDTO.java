/*
 * Identifies one service by its component and service type, both marked @NotNull, for
 * v1serviceNodes.
 */
package com.hikvision.ga.common.bic.api;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ServiceDTO {

  /**
   * 服务所属组件
   */
  @NotNull
  private String componentId;

  /**
   * 服务名称或实现
   */
  @NotNull
  private String serviceType;
}
