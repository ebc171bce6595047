/*
 * Lets Retrofit deliver String results such as Response<String> as text; returning null for every
 * other type makes Retrofit move on to the next registered converter factory.
 */
package com.norvarel.framework.http.parser;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Turns response bodies into String when String is asked for, and claims nothing else.
 */
public class StringConverterFactory extends Converter.Factory {

    public static StringConverterFactory create() {
        return new StringConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // ResponseBody.string reads the whole body into memory and closes it, decoding with the
        // body's charset or UTF-8.
        return type == String.class ? (Converter<ResponseBody, String>) ResponseBody::string : null;
    }
}
