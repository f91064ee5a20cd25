/*
 * Builds authorised GET calls for account data: the sites list, zones, the user email list and the
 * group email ids of one site. execute casts the request's type to AccountRequestType and routes
 * it to a per-type method. That method sets the request's handler, authorisation headers and URL,
 * clears the body, and passes the request to the inherited get.
 */
package net.brilazo.yottaguard.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;

import net.brilazo.yottaguard.api.request.EmailRequest;
import net.brilazo.yottaguard.api.request.GroupEmailRequest;
import net.brilazo.yottaguard.api.request.SiteRequest;
import net.brilazo.yottaguard.api.request.ZoneRequest;

public class AccountBuilder<T> extends YottaBaseBuilder<T> {

    public AccountBuilder(OnRequestListener listener, Type type) {
        super(listener, type);
    }

    public AccountBuilder(OnRequestListener listener, Class<T> genericClass) {
        super(listener, genericClass);
    }


    public enum AccountRequestType implements DataRequestType {
        GET_ZONE, GET_SITES, GET_PROFILE,
        GET_EMAIL_USERS, GET_EMAIL_GROUPS;
    }

    @Override
    public void execute(AbstractDataRequest request) {
        // The cast requires the request's type to be an AccountRequestType; a type from another
        // enum throws ClassCastException and a null type throws NullPointerException before any
        // case runs.
        switch ((AccountRequestType) request.requestType) {
            case GET_SITES:
                getSites((SiteRequest) request);
                break;
            case GET_ZONE:
                getZones((ZoneRequest) request);
                break;
            case GET_EMAIL_USERS:
                getEmailsInAccount((EmailRequest) request);
                break;
            case GET_EMAIL_GROUPS:
                getGroupsInAccount((GroupEmailRequest) request);
                break;
        }
    }

    private void getGroupsInAccount(GroupEmailRequest request) {
        Header[] header = getAuthorisationHeader(request.context);
        // Each method here registers this builder as the response handler and passes on every
        // header getAuthorisationHeader returns, whereas LoginBuilder keeps only the first one.
        request.responseHandler = this;
        request.headers = header;
        // This is the only URL built from request data, the request's siteId; the other three URLs
        // are fixed.
        request.URL = UrlBuilder.getSendGroupdEmailsIds(request.siteId);
        // GET requests carry no body, so any entity already set on the request object is cleared
        // before sending.
        request.entity = null;
        get(request);
    }

    private void getEmailsInAccount(EmailRequest request) {
        Header[] header = getAuthorisationHeader(request.context);
        request.responseHandler = this;
        request.headers = header;
        request.URL = UrlBuilder.getUserEmailList();
        request.entity = null;
        get(request);
    }



    private void getSites(SiteRequest request) {
        Header[] header = getAuthorisationHeader(request.context);
        request.responseHandler = this;
        request.headers = header;
        request.URL = UrlBuilder.getSitesUrl();
        request.entity = null;
        get(request);
    }

    private void getZones(ZoneRequest request) {
        Header[] header = getAuthorisationHeader(request.context);
        request.responseHandler = this;
        request.headers = header;
        request.URL = UrlBuilder.getZonesUrl();
        request.entity = null;
        get(request);
    }

}
