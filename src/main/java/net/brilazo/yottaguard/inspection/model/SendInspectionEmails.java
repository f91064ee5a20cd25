/*
 * Recipients, as email ids and group ids, plus comments for sending an inspection by email; both
 * lists start empty.
 */
package net.brilazo.yottaguard.inspection.model;

import java.util.ArrayList;
import java.util.List;

public class SendInspectionEmails {
    public List<String> emailIds = new ArrayList<>();
    public List<String> groupIds = new ArrayList<>();
    public int inspectionId;
    public String comments;
}
