/*
 * Holds one product entry returned by BicRestService.v1products, with feature, id, edition,
 * release scope and license model kept as strings.
 */
package com.hikvision.ga.common.bic.api;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@Getter
public class ProductsDataListDTO {
    /**
     *  产品特性
     */
    private String productFeature;

    /**
     *  产品Id
     */
    private String productId;

    /**
     *  产品版别
     */
    private String productVersion;

    /**
     *  发布范围
     */
    private String releaseScope;

    /**
     *  授权模式
     */
    private String licenseModel;

}
