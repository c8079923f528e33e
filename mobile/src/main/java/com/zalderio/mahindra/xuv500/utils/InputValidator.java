package com.zalderio.mahindra.xuv500.utils;

import java.util.regex.Pattern;

/**
 * Checks the form of text typed into the personal information form, by kind of field.
 */
public class InputValidator {

    /** Kind: an e-mail address. */
    public static final int EMAIL = 2;

    /** Kind: a date written dd/MM/yyyy. */
    public static final int DATE = 4;

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    private static final Pattern DATE_PATTERN = Pattern.compile("^\\d{2}/\\d{2}/\\d{4}$");

    /**
     * Tells whether the text has the form of its kind.
     *
     * @param kind  {@link #EMAIL} or {@link #DATE}
     * @param value the text to check
     * @return true when the text matches; false for null text or another kind
     */
    public boolean validate(int kind, String value) {
        if (value == null) {
            return false;
        }
        switch (kind) {
            case EMAIL:
                return EMAIL_PATTERN.matcher(value).matches();
            case DATE:
                return DATE_PATTERN.matcher(value).matches();
            default:
                return false;
        }
    }
}
