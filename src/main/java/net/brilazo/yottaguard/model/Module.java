/*
 * Module descriptor whose fields start as "1", "test" and 1 unless they are overwritten.
 */
package net.brilazo.yottaguard.model;

public class Module {
    public String moudleId = "1";
    public String description = "test";
    public int displayOrder = 1;

    public Module() {

    }
}
