/*
 * Bean Validation check that a string holds only word characters, where null and empty strings
 * pass and any other value must match the pattern from start to end.
 */
package com.hikvision.ga.common.bv;

import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class NumLetterUnderlineValidator implements ConstraintValidator<NumLetterUnderline, String>
{
    /**
     * Without UNICODE_CHARACTER_CLASS, \w covers only ASCII letters, digits and underscore, so
     * "ab_1" passes while "a-b" or "é" fails.
     */
    private static final Pattern NUM_CHAR_UNDERLINE_REGEX = Pattern.compile("^\\w+$");

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context)
    {
        if (null == value || value.length() == 0)
        {
            // 对于空串不报错
            return true;
        }
        return NUM_CHAR_UNDERLINE_REGEX.matcher(value).matches();
    }

    @Override
    public void initialize(NumLetterUnderline constraintAnnotation)
    {

    }
}
