// Stand-in for the app's HTTP API base library (com.generaldevelopers.android.api.base), written from its callers;
// not the real library.
package com.generaldevelopers.android.api.base.requests;

/**
 * Marker for the request-type enums of the builders.
 */
public interface DataRequestType {
}
