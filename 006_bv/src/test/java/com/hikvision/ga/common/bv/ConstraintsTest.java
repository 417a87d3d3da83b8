/*
 * Runs the three custom constraints through the default Bean Validation provider on one small form
 * and compares the set of failing property names, so each case shows which fields reject which
 * values.
 */
package com.hikvision.ga.common.bv;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.Test;

public class ConstraintsTest {

    /**
     * buildDefaultValidatorFactory needs a Bean Validation provider on the test classpath.
     */
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    static class Form {
        @CollectionNotEmpty
        List<String> items;
        @NotSpecialCharacters
        String name;
        @NumLetterUnderline
        String code;

        Form(List<String> items, String name, String code) {
            this.items = items;
            this.name = name;
            this.code = code;
        }
    }

    private Set<String> failed(Form form) {
        Set<ConstraintViolation<Form>> violations = validator.validate(form);
        // For field constraints the property path is just the field name, such as "items".
        return violations.stream().map(v -> v.getPropertyPath().toString()).collect(Collectors.toSet());
    }

    @Test
    public void validValuesPass() {
        assertEquals(Collections.emptySet(), failed(new Form(Arrays.asList("a"), "camera 01", "cam_01")));
    }

    @Test
    public void eachConstraintRejectsItsValue() {
        // One form fails all three at once: an empty list, a slash in the name and a hyphen in the
        // code.
        assertEquals(set("items", "name", "code"), failed(new Form(Collections.emptyList(), "a/b", "cam-01")));
        assertEquals(set("name"), failed(new Form(Arrays.asList("a"), "问题？", "x")));
        assertEquals(set("name"), failed(new Form(Arrays.asList("a"), "line one\nline/two", "x")));
        assertEquals(set("code"), failed(new Form(Arrays.asList("a"), "x", "摄像机")));
    }

    @Test
    public void nullFailsOnlyTheCollection() {
        // Null passes both string constraints but fails the collection one, and empty strings pass
        // both string checks.
        assertEquals(set("items"), failed(new Form(null, null, null)));
        assertEquals(Collections.emptySet(), failed(new Form(Arrays.asList("a"), "", "")));
    }

    private static Set<String> set(String... names) {
        return Arrays.stream(names).collect(Collectors.toSet());
    }
}
