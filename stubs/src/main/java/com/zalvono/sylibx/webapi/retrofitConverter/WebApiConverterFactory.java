/*
 * Stand-in for the maker's outside web-API library (sylibx webapi), which no registry serves. Only
 * what this project's callers use (plus what the library itself needs).
 */
package com.zalvono.sylibx.webapi.retrofitConverter;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converters for the web API.
 * <p>
 * Request: an object is sent as an {@code application/x-www-form-urlencoded} body (a plain
 * RequestBody, not an OkHttp FormBody) that starts with {@code api=..&method=..&version=..} from its
 * {@link ApiName}, {@link Method} and {@link Version} fields, followed by its other fields in
 * declaration order (superclass first). A field's name is its {@link SerializedName} if it has
 * one; null fields are left out. A {@link NoDoubleQuoteParam} field is sent as its text; any other
 * as its JSON (so a String is sent in double quotes, a number or boolean as it is).
 * <p>
 * Response: the JSON body is read with Gson into the declared type.
 */
public final class WebApiConverterFactory extends Converter.Factory {

    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded");

    private final Gson gson;

    private WebApiConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @NonNull
    public static WebApiConverterFactory create(@NonNull Gson gson) {
        return new WebApiConverterFactory(gson);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(@NonNull Type type,
                                                          @NonNull Annotation[] parameterAnnotations,
                                                          @NonNull Annotation[] methodAnnotations,
                                                          @NonNull Retrofit retrofit) {
        if (RequestBody.class.isAssignableFrom(getRawType(type))) {
            return null;
        }
        return value -> RequestBody.create(encode(value), FORM);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(@NonNull Type type,
                                                            @NonNull Annotation[] annotations,
                                                            @NonNull Retrofit retrofit) {
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return body -> {
            try (ResponseBody ignored = body) {
                JsonReader reader = gson.newJsonReader(body.charStream());
                return adapter.read(reader);
            }
        };
    }

    /** @return the form text of a request object. */
    @NonNull
    public String encode(@NonNull Object body) {
        List<Field> fields = instanceFields(body.getClass());
        StringBuilder form = new StringBuilder();
        appendAnnotated(form, body, fields, ApiName.class, "api");
        appendAnnotated(form, body, fields, Method.class, "method");
        appendAnnotated(form, body, fields, Version.class, "version");
        for (Field field : fields) {
            if (field.isAnnotationPresent(ApiName.class) || field.isAnnotationPresent(Method.class)
                    || field.isAnnotationPresent(Version.class)) {
                continue;
            }
            Object value = read(field, body);
            if (value == null) {
                continue;
            }
            SerializedName serializedName = field.getAnnotation(SerializedName.class);
            String name = serializedName != null ? serializedName.value() : field.getName();
            String text = field.isAnnotationPresent(NoDoubleQuoteParam.class)
                    ? String.valueOf(value) : gson.toJson(value);
            append(form, name, text);
        }
        return form.toString();
    }

    private static void appendAnnotated(StringBuilder form, Object body, List<Field> fields,
                                        Class<? extends Annotation> annotation, String name) {
        for (Field field : fields) {
            if (field.isAnnotationPresent(annotation)) {
                Object value = read(field, body);
                if (value != null) {
                    append(form, name, String.valueOf(value));
                }
                return;
            }
        }
    }

    private static List<Field> instanceFields(Class<?> type) {
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(c);
        }
        Collections.reverse(hierarchy);
        List<Field> result = new ArrayList<>();
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                result.add(field);
            }
        }
        return result;
    }

    private static Object read(Field field, Object body) {
        try {
            field.setAccessible(true);
            return field.get(body);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot read " + field, e);
        }
    }

    private static void append(StringBuilder form, String name, String value) {
        if (form.length() > 0) {
            form.append('&');
        }
        try {
            form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
