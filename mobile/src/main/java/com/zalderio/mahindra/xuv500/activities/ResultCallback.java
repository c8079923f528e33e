/*
 * Single-method callback that hands a string result back to its caller.
 */
package com.zalderio.mahindra.xuv500.activities;

public interface ResultCallback {
    void onResult(String result);
}
