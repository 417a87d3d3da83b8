/*
 * Plain data holder for a service-node query result: one component's ID, version, service type and
 * display name, plus its list of ServiceNode entries. Lombok generates accessors, equals, hashCode
 * and toString from every field, so adding a field changes both equality and printed output.
 */
package com.hikvision.ga.common.bic.api;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * BIC查询服务节点结果相关类
 */
@Data
@EqualsAndHashCode
@ToString
public class SvrNodesResultDTO {
    /**
     * 服务组件ID
     */
    private String componentId;
    /**
     * 服务组件版本号
     */
    private String componentVersion;
    /**
     * 服务类型
     */
    private String serviceType;
    /**
     * 服务显示名称
     */
    private String serviceDisplayName;
    /**
     * 服务节点
     */
    private List<ServiceNode> serviceNodes;

    /**
     * Each node carries its code, component, type, display name, primary-or-standby flag, cluster
     * flag, addresses and configs; both boolean flags default to false when unset.
     */
    @Data
    @EqualsAndHashCode
    @ToString
    public static class ServiceNode {
        /**
         * 服务节点编码
         */
        private String serviceNodeCode;
        /**
         * 服务节点组件ID
         */
        private String serviceNodeComponentId;
        /**
         * 服务节点类型
         */
        private String serviceNodeType;
        /**
         * 服务节点显示名称
         */
        private String serviceNodeDisplayName;
        /**
         * 是否主节点，true为主，false为备
         */
        private boolean manager;
        /**
         * 服务节点是否参与集群
         * true为参与集群，false为非集群模式
         */
        private boolean cluster;
        /**
         * 服务地址
         */
        private List<Address> address;
        /**
         * 服务节点config配置
         */
        private List<Config> configs;
    }
}
