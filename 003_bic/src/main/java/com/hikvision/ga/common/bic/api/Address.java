/*
 * Plain data for one network endpoint of a service instance: host, port, protocol and an optional
 * network domain.
 */
package com.hikvision.ga.common.bic.api;

import lombok.Data;

/**
 * 服务地址
 */
@Data
public class Address {
    private String ip;

    private Integer port;

    /**
     * 协议, e.g. http or https
     */
    private String netprotocol;

    /**
     * 网络域Id, null when the address belongs to no domain
     */
    private Integer domainId;
}
