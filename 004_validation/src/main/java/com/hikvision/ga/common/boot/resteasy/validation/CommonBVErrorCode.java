/*
 * Pairs each kind of validation failure with a code and a message template with one slot.
 * BVAnnotationMap picks the constant, and fillArg puts the failing argument's name into the slot.
 */
package com.hikvision.ga.common.boot.resteasy.validation;

/**
 * Error codes of bean-validation failures; each message names the argument that failed.
 */
public enum CommonBVErrorCode {

    /**
     * The catch-all that BVAnnotationMap returns for constraints it does not list.
     */
    INVALID("0x00000100", "%s is invalid"),
    NOT_NULL("0x00000101", "%s must not be null"),
    NULL("0x00000102", "%s must be null"),
    ASSERT_TRUE("0x00000103", "%s must be true"),
    ASSERT_FALSE("0x00000104", "%s must be false"),
    MIN("0x00000105", "%s is below its minimum"),
    MAX("0x00000106", "%s is above its maximum"),
    SIZE("0x00000107", "%s has a size out of range"),
    DIGITS("0x00000108", "%s has too many digits"),
    PAST("0x00000109", "%s must be in the past"),
    FUTURE("0x0000010a", "%s must be in the future"),
    PATTERN("0x0000010b", "%s does not match its pattern"),
    COLLECTION_NOT_EMPTY("0x0000010c", "%s must not be empty"),
    NOT_SPECIAL_CHARACTERS("0x0000010d", "%s must not contain special characters"),
    NUM_LETTER_UNDERLINE("0x0000010e", "%s may hold only letters, digits and underscores");

    private final String errorCode;

    private final String message;

    CommonBVErrorCode(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Fills the template through String.format. For example, SIZE with name gives "name has a size
     * out of range", and a null name prints as "null".
     */
    public String fillArg(String argName) {
        return String.format(message, argName);
    }
}
