/*
 * Bean Validation constraint, checked by CollectionNotEmptyValidator, that can go on fields,
 * getters, parameters or other annotations and is kept at run time. ConstraintsTest shows that
 * both null and empty collections fail it.
 */
package com.hikvision.ga.common.bv;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * list不能为空
 * @see CollectionNotEmptyValidator
 */
@Documented
@Constraint(validatedBy = CollectionNotEmptyValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CollectionNotEmpty {

    String message() default "the collection must not be empty";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
