/*
 * Seven integer rights fields for projects, with no logic of its own.
 */
package net.brilazo.yottaguard.pwo.model;

public class ProjectRights {

    public int create;

    public int assigned;

    public int admin;

    public int view;

    public int review;

    public int submit;

    public int approve;
}
