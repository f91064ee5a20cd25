/*
 * Holds a work order's audio clips in separate before and after lists.
 */
package net.brilazo.yottaguard.workorder.model;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderAudio {
    public List<Audio> beforeAudios = new ArrayList<>();
    public List<Audio> afterAudios = new ArrayList<>();
}
