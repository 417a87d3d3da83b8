/*
 * Marks a method whose call HikTracerAspect logs as an invocation named by value, followed by a
 * success or failure record.
 */
package com.hikvision.ga.common.boot.tracer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 作用描述:调用链注解切面
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
@Inherited
public @interface InvokeAndReturn {

    String value();
}
