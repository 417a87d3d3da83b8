/*
 * Request body for the proxied-address query in BicRestService.v1proxyedAddress. It holds the
 * services to look up, marked @CollectionNotEmpty, plus an optional domain id. Lombok generates
 * accessors for both levels, so they serialize as plain JSON fields.
 */
package com.hikvision.ga.common.bic.api;

import com.hikvision.ga.common.bv.CollectionNotEmpty;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ProxyedServiceParam {

    /** services **/
    @CollectionNotEmpty
    private List<Service> services;

    /** domain id **/
    private Integer domainId;

    public ProxyedServiceParam() {
    }

    public ProxyedServiceParam(List<Service> services, Integer domainId) {
        this.services = services;
        this.domainId = domainId;
    }

    /**
     * Names one service by component and service type, with an optional node code. BicRestFacade
     * passes null for the node code.
     */
    @Data
    public static class Service {
        private String componentId;
        private String serviceType;
        private String serviceNodeCode;

        public Service() {
        }

        public Service(@NotNull String componentId, @NotNull String serviceType, @NotNull String serviceNodeCode) {
            this.componentId = componentId;
            this.serviceType = serviceType;
            this.serviceNodeCode = serviceNodeCode;
        }
    }

}
