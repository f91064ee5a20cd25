// Stand-in for the app's HTTP API base library (com.generaldevelopers.android.api.base), written from its callers;
// not the real library.
package com.generaldevelopers.android.api.base.builders;

import com.generaldevelopers.android.api.base.result.DataResult;

/**
 * Callbacks of one request. They run on the looper of the thread that created the builder.
 * Every failure reaches onRequestFail(String); a 401 with a body then also reaches
 * onRequestUnAuthorized, any other failure with a body also onRequestFail(DataResult).
 */
public interface OnRequestListener {
    <T> void onRequestStart();

    <T> void onRequestResult(DataResult<T> result);

    <T> void onRequestFail(String message);

    <T> void onRequestFail(DataResult<T> result);

    <T> void onRequestUnAuthorized(DataResult<T> result);
}
