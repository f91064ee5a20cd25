/*
 * Holds a work order's images in separate before and after lists.
 */
package net.brilazo.yottaguard.workorder.model;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderImage {
    public List<Image> beforeImages = new ArrayList<>();
    public List<Image> afterImages = new ArrayList<>();
}
