// Stand-in for the app's HTTP API base library (com.generaldevelopers.android.api.base), written from its callers;
// not the real library.
package com.generaldevelopers.android.api.base.builders;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and sends the requests of one listener. It is android-async-http's response handler, so
 * its callbacks (and the listener's) run on the looper of the thread that created the builder.
 * A builder made with a Class parses the body into DataResult.entity, one made with a Type into
 * DataResult.entities.
 */
public abstract class BaseBuilder<T> extends AsyncHttpResponseHandler {
    private static final String CONTENT_TYPE = "Content-Type";
    private static final AsyncHttpClient client = new AsyncHttpClient();

    protected final OnRequestListener listener;
    private final Class<T> clazz;
    private final Type type;
    private final Gson gson = new Gson();

    public BaseBuilder(OnRequestListener listener, Class<T> clazz) {
        this.listener = listener;
        this.clazz = clazz;
        this.type = null;
    }

    public BaseBuilder(OnRequestListener listener, Type type) {
        this.listener = listener;
        this.clazz = null;
        this.type = type;
    }

    public abstract void execute(AbstractDataRequest request);

    protected void get(AbstractDataRequest request) {
        client.get(request.context, request.URL, request.headers, null, request.responseHandler);
    }

    protected void post(AbstractDataRequest request) {
        client.post(request.context, request.URL, withoutContentType(request.headers), request.entity,
                contentType(request.headers), request.responseHandler);
    }

    protected void put(AbstractDataRequest request) {
        client.put(request.context, request.URL, withoutContentType(request.headers), request.entity,
                contentType(request.headers), request.responseHandler);
    }

    /**
     * @param nameEqValue entries such as "Authorization =bearer abc": split at the first '=', both sides trimmed
     */
    protected Header[] getRequestHeaders(String... nameEqValue) {
        Header[] headers = new Header[nameEqValue.length];
        for (int i = 0; i < nameEqValue.length; i++) {
            int separator = nameEqValue[i].indexOf('=');
            headers[i] = new BasicHeader(nameEqValue[i].substring(0, separator).trim(),
                    nameEqValue[i].substring(separator + 1).trim());
        }
        return headers;
    }

    protected HttpEntity getRequestEntity(String body) {
        return new StringEntity(body, StandardCharsets.UTF_8);
    }

    protected boolean isResultOk(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    protected void sendOnFailMessage(DataResult dataResult) {
        listener.onRequestFail(dataResult);
    }

    protected void sendOnAuthorizationFailMessage(DataResult dataResult) {
        listener.onRequestUnAuthorized(dataResult);
    }

    @Override
    public void onStart() {
        listener.onRequestStart();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        DataResult<T> result = new DataResult<>();
        result.statusCode = statusCode;
        result.successful = isResultOk(statusCode);
        try {
            String body = responseBody == null ? "" : new String(responseBody, getCharset());
            if (type != null) {
                result.entities = gson.fromJson(body, type);
            } else {
                result.entity = gson.fromJson(body, clazz);
            }
        } catch (JsonParseException | UnsupportedEncodingException e) {
            listener.onRequestFail("Unreadable server response: " + e.getMessage());
            return;
        }
        listener.onRequestResult(result);
    }

    /**
     * Every failure (no connection, an HTTP error status) reaches onRequestFail(String).
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        String reason = error == null ? null : error.getMessage();
        if (statusCode > 0) {
            listener.onRequestFail(reason == null ? "HTTP " + statusCode : reason);
        } else {
            listener.onRequestFail(reason == null ? "No connection to the server" : reason);
        }
    }

    private static String contentType(Header[] headers) {
        if (headers != null) {
            for (Header header : headers) {
                if (CONTENT_TYPE.equalsIgnoreCase(header.getName())) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    private static Header[] withoutContentType(Header[] headers) {
        List<Header> kept = new ArrayList<>();
        if (headers != null) {
            for (Header header : headers) {
                if (!CONTENT_TYPE.equalsIgnoreCase(header.getName())) {
                    kept.add(header);
                }
            }
        }
        return kept.toArray(new Header[0]);
    }
}
