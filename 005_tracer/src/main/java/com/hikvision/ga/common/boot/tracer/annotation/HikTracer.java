/*
 * Marks a method as a trace entry point, so HikTracerAspect opens a trace named by value around
 * each call.
 */
package com.hikvision.ga.common.boot.tracer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 作用描述:链路调用的入口切面
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
@Inherited
public @interface HikTracer {

    String value();

}
