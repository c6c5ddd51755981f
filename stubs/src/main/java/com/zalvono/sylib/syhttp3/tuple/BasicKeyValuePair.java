/*
 * Stand-in for the maker's outside HTTP library (sylib syhttp3), which no registry serves. Only what
 * this project's callers use.
 */
package com.zalvono.sylib.syhttp3.tuple;

import androidx.annotation.NonNull;

/** A form parameter: name ({@code first}) and value ({@code second}). */
public class BasicKeyValuePair {

    private final String first;
    private final Object second;

    public BasicKeyValuePair(String first, Object second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }

    @NonNull
    @Override
    public String toString() {
        return first + "=" + second;
    }
}
