/*
 * Groups recipient email ids with a work order id and comments; the recipient list starts out
 * empty.
 */
package net.brilazo.yottaguard.templatewo.model;

import java.util.ArrayList;
import java.util.List;

public class SendWorkOrderEmails {
    public List<String> emailIds = new ArrayList<>();
    public String templateWorkOrderId;
    public String comments;
}
