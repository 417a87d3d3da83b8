/*
 * Holds the result code string that marks a successful outcome.
 */
package com.hikvision.ga.common.boot.tracer.constant;

public class BaseResultConstants {

	public static final String CODE_SUCCESS = "0";

	public static final String TYPE_SUCCESS = CODE_SUCCESS;
}
