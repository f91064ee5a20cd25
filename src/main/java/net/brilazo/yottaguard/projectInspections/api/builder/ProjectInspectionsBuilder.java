/*
 * Turns project-inspection data requests into authorised GET calls. execute switches on the
 * request's type and passes it to a method that fills in this builder as response handler, the
 * authorisation header, the URL and an empty body. The base class get then sends the request. The
 * response type given to the constructor is passed on to the base class.
 */
package net.brilazo.yottaguard.projectInspections.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;

import java.lang.reflect.Type;

import net.brilazo.yottaguard.api.builder.UrlBuilder;
import net.brilazo.yottaguard.api.builder.YottaBaseBuilder;
import net.brilazo.yottaguard.projectInspections.api.request.GetProjectInspectionsRequest;
import net.brilazo.yottaguard.projectInspections.api.request.GetSingleProjectInspectionRequest;

public class ProjectInspectionsBuilder<T> extends YottaBaseBuilder<T> {

    public ProjectInspectionsBuilder(final OnRequestListener listener, Class<T> responseType) {
        super(listener, responseType);
    }

    public ProjectInspectionsBuilder(final OnRequestListener listener, Type responseType) {
        super(listener, responseType);
    }

    @Override
    public void execute(AbstractDataRequest request) {

        // The request type must be a ProjectsRequestType, and the request object must be the
        // matching subclass for its case. Anything else fails the cast with ClassCastException.
        switch ((ProjectsRequestType) request.requestType) {

            case GET_ALL_PROJECTS:
                getAllProjects((GetProjectInspectionsRequest) request);
                break;

            case GET_PROJECT_DETAILS:
                getProjectById((GetSingleProjectInspectionRequest) request);
                break;
        }
    }

    private void getAllProjects(GetProjectInspectionsRequest request) {

        // Setting this builder as the handler routes the response back through it.
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getAllProjectInspectionsUrl();
        // A GET carries no body, so any entity left on a reused request is cleared.
        request.entity = null;

        get(request);
    }

    private void getProjectById(GetSingleProjectInspectionRequest request) {

        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        // The id is put into the URL, so projectId must be set before execute is called.
        request.URL = UrlBuilder.getProjectDetailsByIdUrl(request.projectId);
        request.entity = null;

        get(request);
    }

    /**
     * These values go in a request's requestType to choose the branch in execute.
     */
    public enum ProjectsRequestType implements DataRequestType {
        GET_ALL_PROJECTS,
        GET_PROJECT_DETAILS,
    }
}
