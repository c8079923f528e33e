/*
 * Mutable holder for four string values, with a setter for each field; nothing here checks or
 * derives them.
 */
package com.zalderio.mahindra.xuv500.youtube;

public class ApiConfig {
    /**
     * Declared in the order fourth, second, first, third; each accessor is paired with its field
     * by name, not by position.
     */
    private String fourthValue;
    private String secondValue;
    private String firstValue;
    private String thirdValue;

    public String getFourthValue() {
        return fourthValue;
    }

    public void setFourthValue(String fourthValue) {
        this.fourthValue = fourthValue;
    }

    public String getSecondValue() {
        return secondValue;
    }

    public void setFirstValue(String firstValue) {
        this.firstValue = firstValue;
    }

    public String getFirstValue() {
        return firstValue;
    }

    public void setSecondValue(String secondValue) {
        this.secondValue = secondValue;
    }

    public void setThirdValue(String thirdValue) {
        this.thirdValue = thirdValue;
    }
}
