/*
 * Holds one page's items as a list, with Lombok-generated accessors.
 */
package com.hikvision.ga.common;

import java.util.List;

import lombok.Data;

/**
 * One page of a listing.
 */
@Data
public class BasePage<T> {

    private List<T> list;
}
