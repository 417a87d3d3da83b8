/*
 * Bean Validation constraint checked by NotSpecialCharactersValidator. In ConstraintsTest, "camera
 * 01", null and "" pass, while a slash, a full-width question mark or a newline with a slash fail.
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
 * 不能包含特殊字符
 * @see NotSpecialCharactersValidator
 */
@Documented
@Constraint(validatedBy = NotSpecialCharactersValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface NotSpecialCharacters {

    String message() default "must not contain special characters";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
