/*
 * Extends AbstractDataRequest with a single public SendInspectionEmails field, emailUsers, which
 * stays null until assigned.
 */
package net.brilazo.yottaguard.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.inspection.model.SendInspectionEmails;

public class SendInspectionEmailRequest extends AbstractDataRequest{
    public SendInspectionEmails emailUsers;
}
