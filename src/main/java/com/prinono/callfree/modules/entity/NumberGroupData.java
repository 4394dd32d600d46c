/*
 * Reply holder for the number search. result and message are plain strings, while the number list
 * is created lazily so callers can iterate it without a null check.
 */
package com.prinono.callfree.modules.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the number search (tw_search_num.php): result ("true"/"false") and the numbers found.
 * A reply without a list reads as an empty one.
 */
public class NumberGroupData {
    private String result;
    private String message;
    private List<NumberData> numbers;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<NumberData> getNumbers() {
        if (numbers == null) {
            // The new empty list is stored, so later calls and additions share the same instance.
            numbers = new ArrayList<>();
        }
        return numbers;
    }

    public void setNumbers(List<NumberData> numbers) {
        this.numbers = numbers;
    }
}
