/*
 * Fills in project requests: execute picks a handler from the request's type. Each handler sets
 * this builder as the response handler, adds the authorisation header for the request's context,
 * sets the URL and clears the body. It then passes the request to the inherited get.
 */
package net.brilazo.yottaguard.pwo.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;

import java.lang.reflect.Type;

import net.brilazo.yottaguard.api.builder.UrlBuilder;
import net.brilazo.yottaguard.api.builder.YottaBaseBuilder;
import net.brilazo.yottaguard.pwo.api.request.GetProjectsRequest;
import net.brilazo.yottaguard.pwo.api.request.GetSingleProjectRequest;

public class ProjectsBuilder<T> extends YottaBaseBuilder<T> {
    public ProjectsBuilder(OnRequestListener onRequestListener, Class<T> cls) {
        super(onRequestListener, cls);
    }

    public ProjectsBuilder(OnRequestListener onRequestListener, Type t) {
        super(onRequestListener, t);
    }

    @Override
    public void execute(AbstractDataRequest request) {

        // requestType must be a non-null ProjectsRequestType: any other type fails the cast, and
        // null fails the switch.
        switch((ProjectsRequestType)request.requestType){
            // Each case also casts the request object itself, so the type constant must match the
            // request's class.
            case GET_ALL_PROJECTS:
                getAllProjects((GetProjectsRequest)request);
                break;
            case GET_PROJECT_DETAILS:
                getProjectById((GetSingleProjectRequest)request);
                break;

        }
    }


    private void getAllProjects(GetProjectsRequest request){
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getAllProjectsUrl();
        request.entity = null;

        get(request);
    }

    private void getProjectById(GetSingleProjectRequest request){
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        // The project id from the request is built into the URL, while the list call takes no
        // argument.
        request.URL = UrlBuilder.getProjectByIdUrl(request.projectWorkOrderId);
        request.entity = null;

        get(request);
    }

    public enum  ProjectsRequestType implements DataRequestType
    {
        GET_ALL_PROJECTS,
        GET_PROJECT_DETAILS,
    }
}
