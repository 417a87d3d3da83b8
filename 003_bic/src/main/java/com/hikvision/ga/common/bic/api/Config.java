/*
 * A single key/value setting of a service node, with Lombok accessors.
 */
package com.hikvision.ga.common.bic.api;

import lombok.Data;

/**
 * 服务节点config配置项
 */
@Data
public class Config {
    private String key;

    private String value;
}
