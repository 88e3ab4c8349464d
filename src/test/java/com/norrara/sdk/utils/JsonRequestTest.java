/*
 * Calls JsonRequest.parseNetworkResponse directly on a NetworkResponse built from a string, so no
 * request is sent. A JSON body must become a CountryCode, and a body that is not JSON must become
 * a failed Response holding a ParseError.
 */
package com.norrara.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.norrara.sdk.geo.CountryCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class JsonRequestTest {

    private static Response<CountryCode> parse(String body) {
        JsonRequest<CountryCode> request = new JsonRequest<>(Request.Method.GET, "http://localhost/geo", CountryCode.class, null, null);
        return request.parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parsesTheBodyIntoTheClass() {
        Response<CountryCode> response = parse("{\"cc\": \"DE\"}");
        assertTrue(response.isSuccess());
        assertEquals("DE", response.result.cc);
    }

    @Test
    public void aBodyThatIsNoJsonIsAParseError() {
        // Markup and an empty body both count as not JSON.
        for (String body : new String[]{"<html>", ""}) {
            Response<CountryCode> response = parse(body);
            assertFalse(body, response.isSuccess());
            assertTrue(body, response.error instanceof ParseError);
        }
    }
}
