/*
 * Bean Validation check that passes a collection only when it is non-null and holds at least one
 * element; initialization keeps nothing from the annotation.
 */
package com.hikvision.ga.common.bv;

import java.util.Collection;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 
 * <Description> list不能为空校验<br>
 * @see CollectionNotEmpty <br>
 */
public class CollectionNotEmptyValidator implements ConstraintValidator<CollectionNotEmpty, Collection<?>>
{

    @Override
    public void initialize(CollectionNotEmpty constraintAnnotation)
    {
    }
    
    @Override
    public boolean isValid(Collection<?> collection, ConstraintValidatorContext context)
    {
        // A null or empty collection fails here, so [] and null both report a violation.
        return null != collection && collection.size() > 0;
    }
}
