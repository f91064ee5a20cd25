/*
 * Declares a pair of callbacks that an implementer receives when its fragment is paused and when
 * it is resumed.
 */
package net.brilazo.yottaguard.listeners;

public interface FragmentLifeCycle {
    public void onPauseFragment();
    public void onResumeFragment();
}
