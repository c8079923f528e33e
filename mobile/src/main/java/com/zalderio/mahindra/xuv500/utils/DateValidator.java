package com.zalderio.mahindra.xuv500.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Checks that a text is a real calendar date in a given pattern (e.g. "dd/MM/yyyy").
 */
public class DateValidator {

    /**
     * Tells whether the text is a real date written in the pattern: "31/02/1990" is refused.
     *
     * @param date    the text to check
     * @param pattern a {@link SimpleDateFormat} pattern
     * @return true when the whole text parses strictly in the pattern
     */
    public boolean validate(String date, String pattern) {
        if (date == null) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            format.parse(date);
            return date.length() == pattern.length();
        } catch (ParseException e) {
            return false;
        }
    }
}
