/*
 * Calls the service directory endpoints through BicRestTemplate.executeEx. Each call passes "@bic"
 * and "serviceDirectory", a path template and an HTTP method. It also passes a request body, a
 * ParameterizedTypeReference that makes the response deserialize as BaseResult of the expected
 * type, and a map of URI variables. Every method hands the result to sucOrEx, which unwraps the
 * data or throws, so callers never see the BaseResult wrapper.
 */
package com.hikvision.ga.common.bic.api;

import com.hikvision.ga.common.BasePage;
import com.hikvision.ga.common.BaseResult;
import com.hikvision.ga.common.BusinessException;
import com.hikvision.ga.common.bic.resttemplate.BicRestTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.util.CollectionUtils;

/**
 * calls the bic service directory APIs through BicRestTemplate
 */
public class BicRestService {

    private BicRestTemplate bicRestTemplate;

    public BicRestService(BicRestTemplate bicRestTemplate) {
        this.bicRestTemplate = bicRestTemplate;
    }

    /**
     * 获取一个服务实例
     */
    public SvrResultDTO v1service(@NotNull String componentId, @NotNull String serviceType) {
        // The map keys must equal the {componentId} and {serviceType} placeholders in the path,
        // because this map is passed as the URI variables.
        Map<String, String> param = new HashMap<>(2);
        param.put("componentId", componentId);
        param.put("serviceType", serviceType);
        BaseResult<SvrResultDTO> result = bicRestTemplate.executeEx("@bic", "serviceDirectory",
                "/svrService/v1/service/{componentId}/{serviceType}",
                HttpMethod.GET,
                null,
                null,
                new ParameterizedTypeReference<BaseResult<SvrResultDTO>>() {},
                param);
        return sucOrEx(result);
    }

    /**
     * 获取多个服务实例
     */
    public BasePage<SvrNodesResultDTO> v1serviceNodes(@Valid List<ServiceDTO> service,
                                                      String clusterManagerNodeCode,
                                                      String clusterComponentId,
                                                      String language) {
        // Only supplied filters enter the POST body, so a null argument or empty service list
        // leaves its key out entirely. With nothing supplied, an empty JSON object is sent.
        Map<String, Object> param = new HashMap<>(4);
        if (!CollectionUtils.isEmpty(service)) {
            param.put("service", service);
        }
        if (clusterManagerNodeCode != null) {
            param.put("clusterManagerNodeCode", clusterManagerNodeCode);
        }
        if (clusterComponentId != null) {
            param.put("clusterComponentId", clusterComponentId);
        }
        if (language != null) {
            param.put("language", language);
        }
        BaseResult<BasePage<SvrNodesResultDTO>> result = bicRestTemplate.executeEx("@bic", "serviceDirectory",
                "/svrService/v1/serviceNodes",
                HttpMethod.POST,
                null,
                param,
                new ParameterizedTypeReference<BaseResult<BasePage<SvrNodesResultDTO>>>() {},
                null);
        return sucOrEx(result);
    }

    /**
     * 获取指定服务节点的网络域Id
     */
    public BasePage<SvrResultDTO> v1netdomainsOfService(String serviceNodeCodes) {
        BaseResult<BasePage<SvrResultDTO>> result;
        // With codes present, they are expanded as a single string into the query template. With
        // null, the plain path is used, so no serviceNodeCodes parameter is sent at all.
        if (serviceNodeCodes != null) {
            Map<String, Object> param = new HashMap<>(1);
            param.put("serviceNodeCodes", serviceNodeCodes);
            result = bicRestTemplate.executeEx("@bic", "serviceDirectory",
                    "/svrService/v1/serviceNodes/netdomains?serviceNodeCodes={serviceNodeCodes}",
                    HttpMethod.GET,
                    null,
                    null,
                    new ParameterizedTypeReference<BaseResult<BasePage<SvrResultDTO>>>() {},
                    param);
        } else {
            result = bicRestTemplate.executeEx("@bic", "serviceDirectory",
                    "/svrService/v1/serviceNodes/netdomains",
                    HttpMethod.GET,
                    null,
                    null,
                    new ParameterizedTypeReference<BaseResult<BasePage<SvrResultDTO>>>() {},
                    null);
        }
        return sucOrEx(result);
    }

    /**
     * 获取所有网络域Id
     */
    public BasePage<NetDomain> v1allNetdomains() {
        // No body or variables; returns the full network domain list as a page.
        BaseResult<BasePage<NetDomain>> result = bicRestTemplate.executeEx("@bic", "serviceDirectory",
                "/svrService/v1/netdomains",
                HttpMethod.GET,
                null,
                null,
                new ParameterizedTypeReference<BaseResult<BasePage<NetDomain>>>() {},
                null);
        return sucOrEx(result);
    }

    /**
     * 按服务地址查询代理地址
     */
    public BasePage<SvrNodesResultDTO> v1proxyedAddress(@Valid ProxyedServiceParam param) {
        // The whole param object is serialized as the POST body; nothing goes into the URI.
        BaseResult<BasePage<SvrNodesResultDTO>> result = bicRestTemplate.executeEx("@bic", "serviceDirectory",
                "/svrService/v1/proxyed/address",
                HttpMethod.POST,
                null,
                param,
                new ParameterizedTypeReference<BaseResult<BasePage<SvrNodesResultDTO>>>() {},
                null);
        return sucOrEx(result);
    }

    /**
     * Lists products from the productService path, still sent under the same "serviceDirectory"
     * name and unwrapped the same way.
     */
    public BasePage<ProductsDataListDTO> v1products() {
        BaseResult<BasePage<ProductsDataListDTO>> result = bicRestTemplate.executeEx("@bic", "serviceDirectory",
                "/productService/v1/products",
                HttpMethod.GET,
                null,
                null,
                new ParameterizedTypeReference<BaseResult<BasePage<ProductsDataListDTO>>>() {},
                null);
        return sucOrEx(result);
    }

    /**
     * Success is only the string code "0", which returns data as is, even when data is null. Any
     * other code, null included, throws BusinessException carrying the server's code and message:
     * code "500" with msg "x" becomes that exception.
     */
    private <T> T sucOrEx(BaseResult<T> result) {
        if (Objects.equals(result.getCode(), "0")) {
            return result.getData();
        }
        throw new BusinessException(result.getCode(), result.getMsg());
    }
}
