/*
 * Adds nothing to BaseResult, so only its message, status code and success flag apply.
 */
package net.brilazo.yottaguard.api.result;

public class UpdateProfileResult extends BaseResult {
}
