/*
 * Two lists of images, before and after, each starting empty.
 */
package net.brilazo.yottaguard.templatewo.model;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderImage {
    public List<Image> before = new ArrayList<>();
    public List<Image> after = new ArrayList<>();

}
