/*
 * Extends BaseResult with a Profile payload in the public data field.
 */
package net.brilazo.yottaguard.api.result;

import net.brilazo.yottaguard.model.Profile;

public class ProfileResult extends BaseResult {
    public Profile data;
}
