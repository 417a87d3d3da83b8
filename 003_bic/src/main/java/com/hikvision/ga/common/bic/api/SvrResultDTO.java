package com.hikvision.ga.common.bic.api;

import java.util.List;

import lombok.Data;

/**
 * BIC查询单个服务实例结果
 */
@Data
public class SvrResultDTO {
    /**
     * 服务组件ID
     */
    private String componentId;
    /**
     * 服务类型
     */
    private String serviceType;
    /**
     * 服务节点编码
     */
    private String serviceNodeCode;
    /**
     * 服务地址
     */
    private List<Address> address;
}
