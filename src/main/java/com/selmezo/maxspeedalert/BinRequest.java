/*
 * Wraps one Volley POST of raw bytes. The constructor hands Volley an error listener that calls
 * the handler's onFailed, and Volley reads getBody and getBodyContentType when it sends. On an
 * answer, parseNetworkResponse passes the bytes through unchanged and deliverResponse gives them
 * to onResult.
 */
package com.selmezo.maxspeedalert;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * POSTs a binary body and hands the raw answer on, or reports any error as a failure.
 */
public class BinRequest extends Request<byte[]> {
    public interface IBinHandler {
        void onResult(byte[] responseData);

        void onFailed();
    }

    private final byte[] body;
    private final IBinHandler handler;

    public BinRequest(String url, byte[] body, final IBinHandler handler) {
        super(Method.POST, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every VolleyError ends here and its detail is dropped, so the handler can only
                // tell that the request failed, not why.
                handler.onFailed();
            }
        });
        this.body = body;
        this.handler = handler;
        // Caching is off so that each POST goes to the network.
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return "application/octet-stream";
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The null cache entry means nothing of this answer is stored for reuse.
        return Response.success(response.data, null);
    }

    @Override
    protected void deliverResponse(byte[] response) {
        handler.onResult(response);
    }
}
