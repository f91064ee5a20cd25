/*
 * Sends the two table-list GET requests. `execute` casts the request type and sends either the
 * table-list URL or the measurements URL, with authorization headers and no body, and this builder
 * receives the reply.
 */
package net.brilazo.yottaguard.inspection.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.requests.DataRequestType;

import java.lang.reflect.Type;

import net.brilazo.yottaguard.api.builder.UrlBuilder;
import net.brilazo.yottaguard.api.builder.YottaBaseBuilder;
import net.brilazo.yottaguard.inspection.api.request.AllTableListRequest;

public class TableListBuilder<T> extends YottaBaseBuilder<T> {
    /**
     * Takes a raw `Class`, so the compiler does not check it against T.
     */
    public TableListBuilder(OnRequestListener responseHandler, Class clazz) {
        super(responseHandler, clazz);
    }

    public TableListBuilder(OnRequestListener responseHandler, Type clazz) {
        super(responseHandler, clazz);
    }

    @Override
    public void execute(AbstractDataRequest abstractDataRequest) {
        // A constant from any other `DataRequestType` enum throws `ClassCastException` here.
        TableListRequestType requestType = (TableListRequestType) abstractDataRequest.requestType;

        // There is no default, but both constants have a case, so every valid type sends a
        // request.
        switch (requestType) {

            case GET_ALL_LIST_ITEMS: {
                getAllTableList((AllTableListRequest) abstractDataRequest);
            }
            break;

            case GET_ALL_MEASUREMENTS: {
                // Both constants use `AllTableListRequest` and differ only in the URL.
                getAllMesasurementsList((AllTableListRequest) abstractDataRequest);
            }
            break;
        }
    }

    private void getAllTableList(AllTableListRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getAllTablesListUrl();
        request.entity = null;
        get(request);
    }

    private void getAllMesasurementsList(AllTableListRequest request) {
        request.responseHandler = this;
        request.headers = getAuthorisationHeader(request.context);
        request.URL = UrlBuilder.getAllMeasurmentsUrl();
        request.entity = null;
        get(request);
    }

    public enum TableListRequestType implements DataRequestType {
        GET_ALL_LIST_ITEMS,
        GET_ALL_MEASUREMENTS
    }
}
