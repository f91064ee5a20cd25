// Stand-in for the app's HTTP API base library (com.generaldevelopers.android.api.base), written from its callers;
// not the real library.
package com.generaldevelopers.android.api.base.requests;

import android.content.Context;

import com.generaldevelopers.android.api.base.builders.BaseBuilder;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;

/**
 * One API call: the caller sets context, requestType and requestDelegate; the builder fills in
 * URL, headers, entity (null for GET) and responseHandler before sending.
 */
public abstract class AbstractDataRequest {
    public Context context;
    public DataRequestType requestType;
    public BaseBuilder requestDelegate;
    public ResponseHandlerInterface responseHandler;
    public Header[] headers;
    public String URL;
    public HttpEntity entity;
}
