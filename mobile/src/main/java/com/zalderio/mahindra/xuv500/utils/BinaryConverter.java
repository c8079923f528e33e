package com.zalderio.mahindra.xuv500.utils;

/**
 * Converts the bit strings cut out of the car's frames into numbers.
 */
public final class BinaryConverter {

    private BinaryConverter() {
    }

    /**
     * Reads a string of '0' and '1' characters as an unsigned binary number.
     *
     * @param binary the bits, most significant first
     * @return the value of the bits
     */
    public static int binaryToDecimal(String binary) {
        return Integer.parseInt(binary, 2);
    }
}
