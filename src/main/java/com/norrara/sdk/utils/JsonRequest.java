/*
 * Decodes a Volley response body with the charset named in its headers and maps it onto the given
 * class with Gson. The object is then handed to the listener on delivery. Decode failures become
 * Volley ParseErrors, which reach the error listener instead.
 */
package com.norrara.sdk.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * Volley request whose JSON body is parsed into an instance of the given class with Gson.
 */
public class JsonRequest<T> extends Request<T> {

    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private final Response.Listener<T> listener;

    public JsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            T parsed = gson.fromJson(json, clazz);
            // Gson yields null for an empty body or the JSON literal null, so that case becomes a
            // parse error rather than a null success.
            if (parsed == null) {
                return Response.error(new ParseError(new JsonSyntaxException("empty body")));
            }
            // The cache entry is derived from the response's headers.
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
