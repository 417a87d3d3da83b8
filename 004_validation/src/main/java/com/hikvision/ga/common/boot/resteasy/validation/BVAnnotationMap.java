/*
 * Maps constraint annotations to CommonBVErrorCode values, keyed by fully qualified class name, so
 * a violation's annotation type name can be looked up directly. The constructor fills the map
 * once, and getErrorCode only reads it afterwards, falling back to INVALID. Adding a constraint
 * with its own code takes one put line here and one constant in CommonBVErrorCode.
 */
package com.hikvision.ga.common.boot.resteasy.validation;

import com.hikvision.ga.common.bv.CollectionNotEmpty;
import com.hikvision.ga.common.bv.NotSpecialCharacters;
import com.hikvision.ga.common.bv.NumLetterUnderline;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.AssertFalse;
import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Future;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;
import javax.validation.constraints.Past;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

/**
 * The error code of each constraint annotation, by the annotation's class name.
 */
public class BVAnnotationMap {

    /**
     * Keys come from Class.getName, for example javax.validation.constraints.NotNull. A simple
     * name such as NotNull finds nothing and gets INVALID.
     */
    private final Map<String, CommonBVErrorCode> errorCodes = new HashMap<>();

    public BVAnnotationMap() {
        put(NotNull.class, CommonBVErrorCode.NOT_NULL);
        put(Null.class, CommonBVErrorCode.NULL);
        put(AssertTrue.class, CommonBVErrorCode.ASSERT_TRUE);
        put(AssertFalse.class, CommonBVErrorCode.ASSERT_FALSE);
        put(Min.class, CommonBVErrorCode.MIN);
        // The decimal and integer bounds share one code, so an answer does not tell them apart.
        put(DecimalMin.class, CommonBVErrorCode.MIN);
        put(Max.class, CommonBVErrorCode.MAX);
        put(DecimalMax.class, CommonBVErrorCode.MAX);
        put(Size.class, CommonBVErrorCode.SIZE);
        put(Digits.class, CommonBVErrorCode.DIGITS);
        put(Past.class, CommonBVErrorCode.PAST);
        put(Future.class, CommonBVErrorCode.FUTURE);
        put(Pattern.class, CommonBVErrorCode.PATTERN);
        put(CollectionNotEmpty.class, CommonBVErrorCode.COLLECTION_NOT_EMPTY);
        put(NotSpecialCharacters.class, CommonBVErrorCode.NOT_SPECIAL_CHARACTERS);
        put(NumLetterUnderline.class, CommonBVErrorCode.NUM_LETTER_UNDERLINE);
    }

    /**
     * A second put for the same annotation replaces the first code, because HashMap.put
     * overwrites.
     */
    private void put(Class<? extends Annotation> annotation, CommonBVErrorCode errorCode) {
        errorCodes.put(annotation.getName(), errorCode);
    }

    /**
     * Any constraint not listed gets the general INVALID code.
     */
    public CommonBVErrorCode getErrorCode(String annotationClassName) {
        // Unknown names and a null name both return INVALID, since HashMap accepts a null key and
        // simply finds no entry.
        return errorCodes.getOrDefault(annotationClassName, CommonBVErrorCode.INVALID);
    }
}
