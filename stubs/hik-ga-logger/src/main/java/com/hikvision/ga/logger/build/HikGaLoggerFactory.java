/*
 * Stand-in for the maker's logging library, which can't be had: only the members this project
 * calls, handing every line on to SLF4J (and so to the application's logback).
 */
package com.hikvision.ga.logger.build;

import com.hikvision.ga.logger.log.HikGaLogger;

import org.slf4j.LoggerFactory;

public class HikGaLoggerFactory {

    public static HikGaLogger getLogger(Class<?> clazz) {
        return new HikGaLogger(LoggerFactory.getLogger(clazz));
    }
}
