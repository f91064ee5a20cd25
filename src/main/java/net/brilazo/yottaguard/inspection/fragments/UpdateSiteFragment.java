/*
 * Shows a dialog that moves the app's current inspection to a different site and zone on the
 * server. onCreateView reads the inspection shared through the application object, then requests
 * zones. The zones result selects the inspection's zone and chains the sites request. The sites
 * result fills the site spinner and turns on zone switching. The update button writes the chosen
 * site's ids into the shared inspection and submits it; on failure the previous ids are put back,
 * and on success listeners are told and the hosting activity is finished.
 */
package net.brilazo.yottaguard.inspection.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.adapter.SitesListAdapter;
import net.brilazo.yottaguard.adapter.ZonesListAdapter;
import net.brilazo.yottaguard.api.builder.AccountBuilder;
import net.brilazo.yottaguard.api.request.SiteRequest;
import net.brilazo.yottaguard.api.request.ZoneRequest;
import net.brilazo.yottaguard.api.result.BaseResult;
import net.brilazo.yottaguard.events.UpdateList;
import net.brilazo.yottaguard.inspection.api.builder.InspectionBuilder;
import net.brilazo.yottaguard.inspection.api.request.SubmitInspectionRequest;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.model.QuestionCategory;
import net.brilazo.yottaguard.model.Site;
import net.brilazo.yottaguard.model.Zone;

import org.greenrobot.eventbus.EventBus;

public class UpdateSiteFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * The same object the application holds, not a copy, so the id changes made by
     * updateSiteDetails and restoreSite are seen by every other holder of it.
     */
    private Inspection currentInspection;
    private Spinner zonesSpinner, sitesSpinner;
    /**
     * Every site the server returned, across all zones; the site spinner only ever shows a subset
     * filtered by getSitesForZone.
     */
    private List<Site> sitesList;
    private List<Zone> zonesList;
    private SitesListAdapter sitesAdapter;
    private ZonesListAdapter zonesAdapter;
    /**
     * Becomes true only after the site spinner has been filled from a non-empty sites result, and
     * onItemSelected ignores zone changes until then.
     */
    private boolean loadData = false;
    private ProgressBar pb;
    private SiteUpdateListener updateListener;
    /**
     * Set only when an update is actually attempted, so restoreSite has something to copy back.
     */
    private String previousSiteId, previousZoneId;
    // The zone whose sites the site spinner lists.
    private String shownZoneId;

    public static UpdateSiteFragment newInstance() {
        return new UpdateSiteFragment();
    }

    public void setSiteChangedListener(SiteUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_update_site, container, false);

        // A window feature has to be requested before the dialog's content is set, which is why
        // this runs here in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // A tap outside the dialog will not close it while requests are in flight.
        getDialog().setCanceledOnTouchOutside(false);
        pb = v.findViewById(R.id.progress);
        zonesSpinner = v.findViewById(R.id.inspection_zone);
        sitesSpinner = v.findViewById(R.id.inspection_site);
        v.findViewById(R.id.update_site).setOnClickListener(this);
        v.findViewById(R.id.cancel_update_site).setOnClickListener(this);
        currentInspection = ((YottaApplication) getActivity().getApplication()).getCurrentInspection();
        // The media warning is shown only when at least one question in the inspection has an
        // attached image.
        if (checkForMediaInInspection(currentInspection))
            v.findViewById(R.id.media_exists).setVisibility(View.VISIBLE);
        getZones();
        return v;
    }

    private void failAssigment(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        dismiss();
    }

    private void showProgress(boolean loading) {
        if (loading)
            pb.setVisibility(View.VISIBLE);
        else
            pb.setVisibility(View.GONE);

    }

    /**
     * Starts the chain of requests: the zones result arrives in zonesResult, which starts the
     * sites request. Without a network the dialog closes at once.
     */
    public void getZones() {
        if (NetworkConnection.isConnectedToNetwork(getActivity())) {
            ZoneRequest request = new ZoneRequest();
            request.context = getActivity();
            // The anonymous TypeToken subclass keeps the generic List<Zone> type, which erasure
            // would otherwise lose, so the response can be parsed into zones.
            Type type = new TypeToken<List<Zone>>() {
            }.getType();
            request.requestDelegate = new AccountBuilder(zonesResult, type);
            request.requestType = AccountBuilder.AccountRequestType.GET_ZONE;
            new DataApiAsyncTask(true, getActivity(), null).execute(new AbstractDataRequest[]{request});
        } else {
            Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    private OnRequestListener zonesResult = new OnRequestListener() {
        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // An empty zone list is treated as a load failure and closes the dialog.
            if (result.entities.size() > 0) {
                zonesList = (List<Zone>) result.entities;
                zonesAdapter = new ZonesListAdapter(getActivity(), zonesList);
                zonesSpinner.setAdapter(zonesAdapter);
                zonesSpinner.setSelection(zonesAdapter.getPositionById(currentInspection.zoneId));
                // Keep the zone fixed until the sites have been loaded
                zonesSpinner.setEnabled(false);
                getSites();
            } else
                failAssigment(getString(R.string.failed_loading));
        }

        @Override
        public <T> void onRequestStart() {
            // The bar shown here stays up through the sites request. The zones result never hides
            // it and the sites request's start handler does nothing, so it is hidden only when the
            // sites request ends.
            showProgress(true);

        }

        @Override
        public <T> void onRequestFail(String failReason) {
            showProgress(false);
            Toast.makeText(getActivity(), failReason, Toast.LENGTH_LONG).show();
            dismiss();
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            // This failure only hides the progress bar and leaves the dialog open with whatever
            // was loaded.
            showProgress(false);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {

        }
    };
    private OnRequestListener sitesResult = new OnRequestListener() {
        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            if (result.entities.size() > 0) {
                sitesList = (List<Site>) result.entities;
                // The first list shown holds only the sites in the inspection's current zone.
                // shownZoneId records that zone so a selection event naming the same zone can be
                // ignored.
                sitesAdapter = new SitesListAdapter(getActivity(), getSitesForZone(currentInspection.zoneId));
                shownZoneId = currentInspection.zoneId;
                sitesSpinner.setAdapter(sitesAdapter);
                // The zone listener is attached only here, after sitesList exists, because
                // onItemSelected filters that list.
                zonesSpinner.setOnItemSelectedListener(UpdateSiteFragment.this);
                sitesSpinner.setSelection(sitesAdapter.getPositionById(currentInspection.siteId));
                zonesSpinner.setEnabled(true);
                loadData = true;
            } else
                failAssigment(getString(R.string.failed_loading));
            showProgress(false);
        }

        @Override
        public <T> void onRequestStart() {

        }

        @Override
        public <T> void onRequestFail(String failReason) {
            showProgress(false);
            Toast.makeText(getActivity(), failReason, Toast.LENGTH_LONG).show();
            dismiss();
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {

        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {

        }
    };

    private void getSites() {
        if (NetworkConnection.isConnectedToNetwork(getActivity())) {
            SiteRequest request = new SiteRequest();
            request.context = getActivity();
            Type type = new TypeToken<List<Site>>() {
            }.getType();
            request.requestDelegate = new AccountBuilder(sitesResult, type);
            request.requestType = AccountBuilder.AccountRequestType.GET_SITES;
            new DataApiAsyncTask(true, getActivity(), null).execute(new AbstractDataRequest[]{request});
        } else {
            Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /**
     * The request sends the whole current inspection, which already carries the new site and zone
     * ids set in updateSiteDetails.
     */
    private void updateSite() {
        if (NetworkConnection.isConnectedToNetwork(getActivity())) {
            SubmitInspectionRequest request = new SubmitInspectionRequest();
            request.context = getActivity();
            request.inspection = currentInspection;
            request.requestDelegate = new InspectionBuilder(updateSiteResult, BaseResult.class);
            request.requestType = InspectionBuilder.InspectionRequestType.UPDATE_SITE;
            new DataApiAsyncTask(true, getActivity(), null).execute(new AbstractDataRequest[]{request});
        } else {
            // Without a network the ids are rolled back but the dialog stays open, so the user can
            // retry.
            restoreSite();
            Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
        }
    }

    public interface SiteUpdateListener {
        void onSiteChanged(Site site);
    }

    private OnRequestListener updateSiteResult = new OnRequestListener() {
        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // The site passed on is read from the spinner at the time the result arrives, not
            // captured when the request was made.
            if (updateListener != null)
                updateListener.onSiteChanged(sitesAdapter.getItem(sitesSpinner.getSelectedItemPosition()));
            EventBus.getDefault().post(new UpdateList(false));
            // The broadcast is sent only for inspections that have a project inspection id, and
            // only while the fragment is still attached.
            if (currentInspection.projectInspectionId != null && getActivity() != null) {
                Intent dataChanged = new Intent("PROJECT_INSPECTION_UPDATE_RECEIVER");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dataChanged);
            }
            // On success the hosting activity closes along with the dialog.
            dismiss();
            if (getActivity() != null)
                getActivity().finish();
        }

        @Override
        public <T> void onRequestStart() {
            showProgress(true);
        }

        @Override
        public <T> void onRequestFail(String failReason) {
            // The ids are put back before the dialog closes, so the shared inspection keeps its
            // old site.
            restoreSite();
            showProgress(false);
            Toast.makeText(getActivity(), failReason, Toast.LENGTH_LONG).show();
            dismiss();
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            // This failure restores the ids but keeps the dialog open.
            restoreSite();
            showProgress(false);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {

        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update_site) {
            updateSiteDetails();
        } else if (v.getId() == R.id.cancel_update_site) {
            dismiss();
        }
    }

    private void updateSiteDetails() {

        // The update is blocked before both lists have loaded, and also when the selected zone has
        // no sites. In that case the filtered adapter is empty and there would be no site to read.
        if (sitesAdapter == null || zonesAdapter == null
                || sitesAdapter.getCount() == 0 ||
                zonesAdapter.getCount() == 0) {
            Toast.makeText(getActivity(), R.string.error_no_site, Toast.LENGTH_LONG).show();
            return;
        }

        Site site = sitesAdapter.getItem(sitesSpinner.getSelectedItemPosition());
        // The match ignores case, so a current id of "A12" and a selected "a12" count as the same
        // site and nothing is sent.
        if (currentInspection.siteId.equalsIgnoreCase(site.siteId))
            Toast.makeText(getActivity(), R.string.same_site_selection, Toast.LENGTH_LONG).show();
        else {
            // Both ids are written to the shared current inspection before the request runs; the
            // previous ids are kept and restored if the update fails.
            previousSiteId = currentInspection.siteId;
            previousZoneId = currentInspection.zoneId;
            currentInspection.siteId = site.siteId;
            // The new zone comes from the selected site itself, not from the zone spinner. Because
            // of the filtering the two agree.
            currentInspection.zoneId = site.zoneId;
            updateSite();
        }
    }

    /**
     * The previous ids are always set by updateSiteDetails before updateSite runs, and every path
     * that calls this method goes through updateSite.
     */
    private void restoreSite() {
        currentInspection.siteId = previousSiteId;
        currentInspection.zoneId = previousZoneId;
    }

    /**
     * Matches zone ids without regard to case and keeps the server's order. A zone with no sites
     * yields an empty list, which updateSiteDetails then rejects.
     */
    private ArrayList<Site> getSitesForZone(String selectedZoneId) {
        ArrayList<Site> list = new ArrayList<>();
        for (Site s : sitesList) {
            if (s.zoneId.equalsIgnoreCase(selectedZoneId)) {
                list.add(s);
            }
        }
        return list;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // An initial selection event fired after the listener is attached names the zone whose
        // sites are already shown; only another zone rebuilds the sites, so the preselected site
        // is kept.
        Zone zone = zonesAdapter.getItem(position);
        if (loadData && !zone.zoneId.equalsIgnoreCase(shownZoneId)) {
            shownZoneId = zone.zoneId;
            sitesAdapter = new SitesListAdapter(getActivity(), getSitesForZone(zone.zoneId));
            sitesSpinner.setAdapter(sitesAdapter);
            // After switching zones, the first site of the new zone is preselected.
            sitesSpinner.setSelection(0);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Walks every category's questions and stops at the first one with a non-null, non-empty image
     * list. Questions whose attachments or images are null are skipped, not treated as errors.
     */
    private boolean checkForMediaInInspection(Inspection inspection) {
        for (QuestionCategory c : inspection.accountQuestionCategories)
            for (Question q : c.accountQuestions)
                if (q.attachments != null && q.attachments.images != null && q.attachments.images.size() > 0)
                    return true;
        return false;
    }
}
