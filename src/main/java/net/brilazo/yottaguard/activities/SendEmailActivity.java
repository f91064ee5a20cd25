/*
 * Lets the user pick recipients and emails either the current work order or the current inspection
 * to them. onCreate reads the active service index from preferences and picks the record and the
 * pickers to show. Each picker is filled by an asynchronous request whose listener binds an
 * adapter or shows an empty-state label. The send menu action gathers the selections into
 * selectedEmails and selectedGroups and opens an EmailNotesFragment. Its onActivityChanged
 * callback hands the note to sendEmail, which sends the request for the active service. All
 * listeners share the one dialog field, and every send result, success or failure, closes the
 * activity.
 */
package net.brilazo.yottaguard.activities;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.GroupsListAdapter;
import net.brilazo.yottaguard.adapter.UserSelectionAdapter;
import net.brilazo.yottaguard.api.builder.AccountBuilder;
import net.brilazo.yottaguard.api.request.EmailRequest;
import net.brilazo.yottaguard.api.request.GroupEmailRequest;
import net.brilazo.yottaguard.api.result.BaseResult;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.inspection.api.builder.InspectionBuilder;
import net.brilazo.yottaguard.inspection.api.request.SendInspectionEmailRequest;
import net.brilazo.yottaguard.inspection.fragments.EmailNotesFragment;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.model.SendInspectionEmails;
import net.brilazo.yottaguard.model.Email;
import net.brilazo.yottaguard.model.GroupEmailList;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.templatewo.api.builder.WOActivityBuilder;
import net.brilazo.yottaguard.templatewo.api.request.SendWOEmailRequest;
import net.brilazo.yottaguard.templatewo.model.SendWorkOrderEmails;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.ui.views.EmailSelectionView;
import net.brilazo.yottaguard.utils.PrefManager;

public class SendEmailActivity extends BaseActivity implements EmailNotesFragment.EmailNotesChangeListener {

    /**
     * Assigned only in setUpEmailsData, so it stays null in the inspection branch when user emails
     * are disabled; sendEmailAlert checks for that.
     */
    private EmailSelectionView emailSelectionView;
    /**
     * Rebuilt by sendEmailAlert from the picker's Email objects and read later by sendEmail once
     * the notes dialog calls back.
     */
    private ArrayList<String> selectedEmails = new ArrayList<String>();
    private ArrayList<String> selectedGroups = new ArrayList<String>();
    /**
     * Non-null only after a group load returned at least one group; sendEmailAlert uses this to
     * decide whether group selections count.
     */
    private GroupsListAdapter groupsAdapter;
    private ListView groupsList;
    private WorkOrder templateWorkOrder;
    /**
     * Shared by all three listeners; cancelProgress cancels it but leaves the field set.
     */
    private ProgressDialog dialog;
    private Inspection inspection;
    private UserProfile profile;
    /**
     * Defaults to 0 when the preference is absent; compared against YottaServicesAvailable indices
     * both here and in sendEmail.
     */
    private int serviceInUse;
    private TextView emailTitle;
    /**
     * Only assigned in the inspection branch; read by sendInspectionToUsers to choose the request
     * type.
     */
    private int email_type;
    private List<Email> emails;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_send_email;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        profile = getApp().getProfile();
        // Any index matching none of the four services falls through to the last branch and is
        // treated as a work order.
        serviceInUse = PrefManager.getInt(this, "SERVICE_IN_USE", 0);
        emailTitle = (TextView) findViewById(R.id.title_email);

        // Work orders and projects get only the email picker; the group container is never
        // touched, so it keeps its layout visibility.
        if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex() ||
                serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
            templateWorkOrder = getApp().getCurrentWO();
            setTitles(getString(R.string.send_workorder), "");
            setUpEmailsData();
        } else if (serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex() ||
                serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
            inspection = getApp().getCurrentInspection();
            // 1 = inspection email, 2 = failed questions report
            email_type = getIntent().getIntExtra("SEND_EMAIL", 1);
            setTitles(profile.literals.lbl_send_inspection, "");
            if (email_type == 1) {
                emailTitle.setText(profile.literals.lbl_send_inspection_email);
            } else if (email_type == 2) {
                emailTitle.setText(getString(R.string.send_inspection_failed_pdf));
            }
            // Each picker is set up only when its profile flag is exactly 1; with both flags at
            // other values nothing loads and sending just shows the no-selection toast.
            if (profile.allowGroupEmails == 1) {
                setUpGroupsData();
            }
            if (profile.allowUserEmails == 1) {
                setUpEmailsData();
            }
        } else {
            // setUpEmailsData sets this container back to VISIBLE right after, so the email picker
            // still shows.
            findViewById(R.id.email_selection_container).setVisibility(View.GONE);
            templateWorkOrder = getApp().getCurrentWO();
            setTitles(getString(R.string.send_workorder), "");
            setUpEmailsData();
        }
    }

    private void setUpEmailsData() {
        // The view lookup must happen before loadEmails, because emailsListener uses
        // emailSelectionView when the result arrives.
        findViewById(R.id.email_selection_container).setVisibility(View.VISIBLE);
        emailSelectionView = (EmailSelectionView) findViewById(R.id.emails_autocomplete_text);
        // External addresses are allowed only when the profile flag equals 1.
        emailSelectionView.setAllowExternalEmails(profile.allowExternalEmails == 1);
        emailSelectionView.performBestGuess(false);
        loadEmails();
    }

    private void setUpGroupsData() {
        findViewById(R.id.group_selection_container).setVisibility(View.VISIBLE);
        groupsList = (ListView) findViewById(R.id.email_groups);
        loadGroups();
    }

    private void loadEmails() {
        EmailRequest emailRequest = new EmailRequest();
        emailRequest.context = this;
        // The anonymous TypeToken subclass keeps the generic List<Email> type, which a plain class
        // literal would lose to erasure, so the builder can parse a list.
        Type modelType = new TypeToken<List<Email>>() {
        }.getType();
        emailRequest.requestDelegate = new AccountBuilder<List<Email>>(emailsListener, modelType);
        emailRequest.requestType = AccountBuilder.AccountRequestType.GET_EMAIL_USERS;
        new DataApiAsyncTask(true, SendEmailActivity.this, null).execute(emailRequest);
    }

    private void loadGroups() {
        GroupEmailRequest groupEmailRequest = new GroupEmailRequest();
        groupEmailRequest.context = this;
        Type modelType = new TypeToken<List<GroupEmailList>>() {
        }.getType();
        // Read from the current inspection; loadGroups is only reached from the inspection branch
        // of onCreate.
        groupEmailRequest.siteId = getApp().getCurrentInspection().siteId;
        groupEmailRequest.requestDelegate = new AccountBuilder<List<GroupEmailList>>(groupEmailListener, modelType);
        groupEmailRequest.requestType = AccountBuilder.AccountRequestType.GET_EMAIL_GROUPS;
        new DataApiAsyncTask(true, SendEmailActivity.this, null).execute(groupEmailRequest);
    }

    OnRequestListener emailsListener = new OnRequestListener() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            cancelProgress();
            // A non-null result with at least one entity binds the adapter; a null result or an
            // empty list hides the picker and shows the no-data label.
            if (result != null && result.entities.size() > 0) {
                emails = (List<Email>) result.entities;
                UserSelectionAdapter adapter = new UserSelectionAdapter(SendEmailActivity.this, emails);
                // Duplicates are turned off before the adapter is attached, so the same user
                // cannot be picked twice.
                emailSelectionView.allowDuplicates(false);
                emailSelectionView.setAdapter(adapter);
            } else {
                emailSelectionView.setVisibility(View.GONE);
                findViewById(R.id.no_email_data).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
        }

        @Override
        public <T> void onRequestStart() {
            // A dialog is created only when none exists, so when groups and emails both load,
            // whichever request starts first creates it and both results cancel that same dialog.
            if (dialog == null) {
                dialog = ProgressDialog.show(SendEmailActivity.this, null, getString(R.string.loading), true, false);
            }
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
        }

        @Override
        public <T> void onRequestFail(String message) {
            // A message failure ends the screen, since sending is not possible without the
            // recipient list.
            shortToast(message);
            cancelProgress();
            finish();
        }
    };

    OnRequestListener groupEmailListener = new OnRequestListener() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            cancelProgress();
            if (result != null && result.entities.size() > 0) {
                List<T> list = result.entities;
                // Defaults are applied before the adapter is built, so default groups appear
                // already selected.
                setDefaultGroup((List<GroupEmailList>) list);
                groupsAdapter = new GroupsListAdapter(SendEmailActivity.this, (List<GroupEmailList>) list);
                groupsList.setAdapter(groupsAdapter);
            } else {
                // Hiding the list also means groupsAdapter stays null, so group selection is
                // ignored at send time.
                groupsList.setVisibility(View.GONE);
                findViewById(R.id.no_groups_data).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
        }

        @Override
        public <T> void onRequestStart() {
            if (dialog == null) {
                dialog = ProgressDialog.show(SendEmailActivity.this, null, getString(R.string.loading), true, false);
            }
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
        }

        @Override
        public <T> void onRequestFail(String message) {
            shortToast(message);
            cancelProgress();
            finish();
        }
    };

    private void setDefaultGroup(List<GroupEmailList> groups) {
        if (groups != null && groups.size() > 0) {
            for (GroupEmailList group : groups) {
                // Overwrites any earlier selection: a default group becomes selected and a
                // non-default one becomes deselected.
                group.isGroupSelected = group.isDefaultGroup;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs before each display of the menu, so the send item is inflated
        // only when it is missing.
        if (menu.findItem(R.id.action_send_email) == null) {
            getMenuInflater().inflate(R.menu.menu_email_send, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home closes the screen and still falls through to the superclass handler.
            finish();
        } else if (item.getItemId() == R.id.action_send_email) {
            sendEmailAlert();
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendEmailAlert() {
        List<Email> emails = null;
        if (emailSelectionView != null) {
            emails = emailSelectionView.getObjects();
        }
        if (groupsAdapter != null) {
            // Groups are recollected on every tap, so deselecting in the list takes effect on the
            // next send.
            selectedGroups.clear();
            selectedGroups.addAll(groupsAdapter.getSelectedGroups());
        }
        // With no email picker, selectedEmails is not cleared and keeps its earlier contents,
        // initially empty.
        if (emails != null) {
            selectedEmails.clear();
            for (Email email : emails) {
                selectedEmails.add(email.email);
            }
        }
        // For example, no addresses and one selected group opens the notes dialog; no addresses
        // and no adapter shows the no-selection toast.
        if (selectedEmails.size() > 0 || (groupsAdapter != null && selectedGroups.size() > 0)) {
            if (serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex() ||
                    serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
                // Inspections pass the profile's group-email flag to the notes dialog; other
                // services pass 0.
                DialogFragment frag = EmailNotesFragment.newInstance(profile.allowGroupEmails);
                ((EmailNotesFragment) frag).setEmailNotesChangeListener(this);
                frag.show(getFragmentManager(), "EmailNotesFragment");
            } else {
                DialogFragment frag = EmailNotesFragment.newInstance(0);
                ((EmailNotesFragment) frag).setEmailNotesChangeListener(this);
                frag.show(getFragmentManager(), "EmailNotesFragment");
            }
        } else {
            shortToast(R.string.no_email_selected);
        }
    }

    /**
     * Checks connectivity only at send time. selectedEmails and selectedGroups must already be
     * filled by sendEmailAlert. Any other service sends a work order, matching onCreate's last
     * branch.
     */
    private void sendEmail(String comment) {
        if (NetworkConnection.isConnectedToNetwork(SendEmailActivity.this)) {
            if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex() ||
                    serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
                sendWOToUsers(selectedEmails, comment);
            } else if (serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex() ||
                    serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
                sendInspectionToUsers(selectedEmails, selectedGroups, comment);
            } else {
                sendWOToUsers(selectedEmails, comment);
            }
        } else {
            shortToast(R.string.no_connection);
        }
    }

    /**
     * Both lists go into one payload with the inspection id and the note. email_type 1 maps to
     * SEND_EMAIL and 2 to SEND_FAILED_QUESTIONS.
     */
    private void sendInspectionToUsers(ArrayList<String> emails, ArrayList<String> groups, String comment) {
        SendInspectionEmails sendEmails = new SendInspectionEmails();
        sendEmails.emailIds = emails;
        sendEmails.groupIds = groups;
        sendEmails.inspectionId = inspection.inspectionId;
        sendEmails.comments = comment;
        SendInspectionEmailRequest emailRequest = new SendInspectionEmailRequest();
        emailRequest.emailUsers = sendEmails;
        emailRequest.context = this;
        emailRequest.requestDelegate = new InspectionBuilder<BaseResult>(sendEmailsListener, BaseResult.class);
        if (email_type == 1) {
            emailRequest.requestType = InspectionBuilder.InspectionRequestType.SEND_EMAIL;
        } else if (email_type == 2) {
            emailRequest.requestType = InspectionBuilder.InspectionRequestType.SEND_FAILED_QUESTIONS;
        }
        new DataApiAsyncTask(true, this, null).execute(emailRequest);
    }

    private void sendWOToUsers(ArrayList<String> emails, String comment) {
        // Work-order sends carry addresses only; any selected groups are not included.
        SendWorkOrderEmails sendEmail = new SendWorkOrderEmails();
        sendEmail.emailIds = emails;
        sendEmail.comments = comment;
        // templateWorkOrder is set by every non-inspection branch of onCreate, matching the
        // services that reach this method.
        sendEmail.templateWorkOrderId = templateWorkOrder.templateWorkOrderId;
        SendWOEmailRequest emailRequest = new SendWOEmailRequest();
        emailRequest.emailUsers = sendEmail;
        emailRequest.context = this;
        emailRequest.requestDelegate = new WOActivityBuilder<BaseResult>(sendEmailsListener, BaseResult.class);
        emailRequest.requestType = WOActivityBuilder.WOActivityType.SEND_EMAIL;
        new DataApiAsyncTask(true, SendEmailActivity.this, null).execute(emailRequest);
    }

    private OnRequestListener sendEmailsListener = new OnRequestListener() {

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            // Success closes the screen without a confirmation message.
            cancelProgress();
            finish();
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
        }

        @Override
        public <T> void onRequestStart() {
            // Unlike the loading listeners, this creates a new titled dialog on every start and
            // replaces the field, so cancelProgress closes this newest one.
            dialog = ProgressDialog.show(SendEmailActivity.this, getString(R.string.title_activity_send_email),
                    getString(R.string.loading), true, false);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
        }

        @Override
        public <T> void onRequestFail(String message) {
            // The server's message is shown before closing, since the screen ends either way.
            shortToast(message);
            cancelProgress();
            finish();
        }
    };

    private void cancelProgress() {
        // The null check covers calls before any request has started, when no dialog was ever
        // created.
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Called by EmailNotesFragment with the note the user entered; it starts the send with the
     * recipients gathered earlier.
     */
    @Override
    public void onActivityChanged(int type, String comment) {
        sendEmail(comment);
    }
}
