/*
 * Stores two independent kinds of clock records through the dbService inherited from DbController.
 * Clock and LastClock entries each have save, list-all and delete-all operations, and single Clock
 * entries can also be deleted. Each clear method touches only its own type, so clearing one leaves
 * the other in place.
 */
package net.brilazo.yottaguard.timeclock.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaguard.db.DbController;
import net.brilazo.yottaguard.timeclock.models.Clock;
import net.brilazo.yottaguard.timeclock.models.LastClock;

public class ClockController extends DbController {


    public ClockController(Context context) {
        super(context);
    }

    public void saveClock(Clock clock) {
        dbService.save(clock);
    }

    public List<Clock> getAllClock() {
        return dbService.getResults(Clock.class);
    }

    public void deleteClock(Clock clock) {
        dbService.deleteObject(clock);
    }

    /**
     * Removes every Clock row while leaving LastClock rows untouched.
     */
    public void clear() {
        dbService.delete(Clock.class);
    }

    public void saveLastClock(LastClock clock) {
        dbService.save(clock);
    }

    public List<LastClock> getLastClocks() {
        return dbService.getResults(LastClock.class);
    }

    public void clearLastClock() {
        dbService.delete(LastClock.class);
    }
}
