/*
 * Holds a work order's videos in separate before and after lists.
 */
package net.brilazo.yottaguard.workorder.model;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderVideo {
    public List<Video> beforeVideos = new ArrayList<>();
    public List<Video> afterVideos = new ArrayList<>();
}
