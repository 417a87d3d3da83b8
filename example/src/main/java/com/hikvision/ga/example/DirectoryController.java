/*
 * Spring MVC endpoint that looks up one service instance through BicRestService by component id
 * and service type and returns it as BaseResult data.
 */
package com.hikvision.ga.example;

import com.hikvision.ga.common.BaseResult;
import com.hikvision.ga.common.bic.api.BicRestService;
import com.hikvision.ga.common.bic.api.SvrResultDTO;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Answers from the BIC service directory.
 */
@RestController
public class DirectoryController {

    private final BicRestService bicRestService;

    public DirectoryController(BicRestService bicRestService) {
        this.bicRestService = bicRestService;
    }

    @GetMapping("/directory/{componentId}/{serviceType}")
    public BaseResult<SvrResultDTO> service(@PathVariable String componentId, @PathVariable String serviceType) {
        BaseResult<SvrResultDTO> result = new BaseResult<>();
        // The success code is set regardless of the lookup, so a null result from v1service still
        // answers code "0" with null data.
        result.setCode("0");
        result.setData(bicRestService.v1service(componentId, serviceType));
        return result;
    }
}
