package com.hikvision.ga.common.bv;

import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class NotSpecialCharactersValidator implements ConstraintValidator<NotSpecialCharacters, CharSequence>
{
    /**
     * Matches a value holding at least one listed character, including the full-width colon and
     * question mark; matches() needs the whole value covered, hence the leading and trailing .*,
     * which DOTALL lets cross line breaks.
     */
    private static final Pattern SPECIALCHARS_PATTERN = Pattern.compile("^.*['/\\\\:：*?？\"<>|]+.*$", Pattern.DOTALL);

    @Override
    public void initialize(NotSpecialCharacters annotation)
    {

    }

    @Override
    public boolean isValid(CharSequence value, ConstraintValidatorContext context)
    {
        if (value == null || value.length() == 0)
        { // 对于空串不报错
            return true;
        }

        return !matchSpecialChars(value);
    }

    private boolean matchSpecialChars(CharSequence str)
    {
        return SPECIALCHARS_PATTERN.matcher(str).matches();
    }

}
