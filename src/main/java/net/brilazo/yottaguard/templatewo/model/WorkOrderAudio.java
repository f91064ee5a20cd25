/*
 * Two lists of audio clips, before and after, each starting empty.
 */
package net.brilazo.yottaguard.templatewo.model;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderAudio {
    public List<Audio> before = new ArrayList<>();
    public List<Audio> after = new ArrayList<>();
}
