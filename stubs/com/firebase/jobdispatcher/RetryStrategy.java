/*
 * Stand-in for firebase-jobdispatcher (not served by any registry), written from the app's calls:
 * scheduling a job starts its JobService at once, or, for a job that needs a network, as soon as
 * one is connected. Not the real library.
 */
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();
}
