/*
 * Bean Validation constraint checked by NumLetterUnderlineValidator. In ConstraintsTest, "cam_01",
 * null and "" pass, while a hyphen, as in "cam-01", or Chinese characters fail.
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
 * 只能包含数字、字母和下划线
 * @see NumLetterUnderlineValidator
 */
@Documented
@Constraint(validatedBy = NumLetterUnderlineValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface NumLetterUnderline {

    String message() default "may hold only letters, digits and underscores";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
