/*
 * Two lists of video clips, before and after, each starting empty.
 */
package net.brilazo.yottaguard.templatewo.model;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderVideo {
    public List<Video> before = new ArrayList<>();
    public List<Video> after = new ArrayList<>();
}
