/*
 * Stand-in for the maker's outside web-API library (sylibx webapi), which no registry serves. Only
 * what this project's callers use (plus what the library itself needs).
 */
package com.zalvono.sylibx.webapi.retrofitConverter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a request body field sent as its text rather than as a JSON value (a String without
 * double quotes). See {@link WebApiConverterFactory}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NoDoubleQuoteParam {
}
