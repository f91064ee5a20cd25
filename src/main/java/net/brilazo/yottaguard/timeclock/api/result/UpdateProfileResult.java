/*
 * Profile-update response that carries only the BaseResult outcome fields and adds nothing.
 */
package net.brilazo.yottaguard.timeclock.api.result;

public class UpdateProfileResult extends BaseResult {
}
