/*
 * Request carrying a SendWorkOrderEmails payload in emailUsers, alongside the inherited base
 * request fields.
 */
package net.brilazo.yottaguard.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.templatewo.model.SendWorkOrderEmails;

public class SendWOEmailRequest extends AbstractDataRequest {
    public SendWorkOrderEmails emailUsers;

}
