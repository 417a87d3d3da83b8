/*
 * Resolves the network domain id for the caller's own address. It builds a proxied-address query
 * for one component and service type and sends it through BicRestService.v1proxyedAddress. It then
 * searches every returned node address for one whose protocol and IP equal the given scheme and
 * IP. A failing response code surfaces as the BusinessException thrown by the service.
 */
package com.hikvision.ga.common.bic.api;

import com.hikvision.ga.common.BasePage;
import com.hikvision.ga.logger.build.HikGaLoggerFactory;
import com.hikvision.ga.logger.log.HikGaLogger;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.util.CollectionUtils;

/**
 * Commonly used Bic Rest APIs
 */
public class BicRestFacade {

    private static final HikGaLogger logger = HikGaLoggerFactory.getLogger(BicRestFacade.class);

    private final BicRestService bicRestService;

    public BicRestFacade(BicRestService bicRestService) {
        this.bicRestService = bicRestService;
    }

    /**
     * get the multi route id by service address and service name
     */
    public Integer getMultiRouteId(String currentIP, String currentComponentId, String currentServiceType, String currentScheme) {

        // One service with no node code, and no domain id, so the query covers all nodes of that
        // component and service type.
        ProxyedServiceParam param = new ProxyedServiceParam(Collections.singletonList(
                new ProxyedServiceParam.Service(currentComponentId, currentServiceType, null)
        ), null);

        BasePage<SvrNodesResultDTO> proxyedAddresses = this.bicRestService.v1proxyedAddress(param);

        List<SvrNodesResultDTO> proxyedAddressList = proxyedAddresses.getList();

        Integer domainId = null;

        if (!CollectionUtils.isEmpty(proxyedAddressList)) {
            // Matches use Objects.equals on scheme and IP. Among the matches the lowest domain id
            // wins: ids 3 and 1 both matching gives 1.
            domainId = proxyedAddressList.stream().flatMap(s -> s.getServiceNodes().stream())
                    .flatMap(s -> s.getAddress().stream())
                    .filter(a -> Objects.equals(currentScheme, a.getNetprotocol())
                            && Objects.equals(currentIP, a.getIp()))
                    .map(Address::getDomainId)
                    .sorted()
                    .findFirst()
                    .orElse(null);
        }

        // An empty or unmatched result is only logged at debug level, and the caller gets null
        // rather than an exception.
        if (domainId == null) {
            logger.debug("ProxyAddress query result return empty. Check method args: [component={}] [service={}]",
                    currentComponentId, currentServiceType);
        }

        return domainId;
    }
}
