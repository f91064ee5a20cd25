/*
 * Holds the current UserProfile and ApplicationEssentials in the local store through the inherited
 * dbService. Each has a save, a read that returns the first stored record, and delete calls.
 */
package net.brilazo.yottaguard.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaguard.db.DbController;
import net.brilazo.yottaguard.model.ApplicationEssentials;
import net.brilazo.yottaguard.model.UserProfile;

public class ProfileController extends DbController {

    public ProfileController(Context mContext) {
        super(mContext);
    }

    public void saveProfile(UserProfile profile) {
        dbService.save(profile);
    }

    /**
     * Returns the first profile in the order dbService supplies, or null when the result is null
     * or empty. saveProfile does not clear older rows, so several may exist.
     */
    public UserProfile getProfile() {
        List<UserProfile> profiles = dbService.getResults(UserProfile.class);
        UserProfile profile = null;
        if (profiles != null && profiles.size() > 0) {
            profile = profiles.get(0);
        }
        return profile;
    }

    /**
     * Removes just this profile object, whereas deleteAllProfiles clears the whole table.
     */
    public void deleteProfile(UserProfile profile) {
        dbService.deleteObject(profile);
    }

    public void deleteAllProfiles() {
        dbService.delete(UserProfile.class);
    }

    public void saveEssentials(ApplicationEssentials profile) {
        dbService.save(profile);
    }

    /**
     * Same first-record-or-null rule as getProfile, applied to ApplicationEssentials.
     */
    public ApplicationEssentials getEssentials() {
        List<ApplicationEssentials> essentialsList = dbService.getResults(ApplicationEssentials.class);
        ApplicationEssentials essentials = null;
        if (essentialsList != null && essentialsList.size() > 0) {
            essentials = essentialsList.get(0);
        }
        return essentials;
    }

    public void deleteEssentials() {
        dbService.delete(ApplicationEssentials.class);
    }

}
