/*
 * Lets the user set an inspection's name, model, zone and site, either for a new inspection or for
 * the one the application already holds. onAttach starts a background HandlerThread, and init
 * sends it message 1, which builds the controllers and adapters off the main thread and then posts
 * updateUI to fill the spinners and fields. Zone changes rebuild the site list, and model changes
 * are applied at once for a new inspection or held as pending for an existing one. The OK button
 * validates the input, writes it into the shared Inspection, and reports it through
 * InspectionDataChangedListener. In edit mode, a pending model change first asks for confirmation,
 * then deletes attachment files on the background thread (message 2) before swapping the model on
 * the main thread.
 */
package net.brilazo.yottaguard.inspection.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.adapter.SitesListAdapter;
import net.brilazo.yottaguard.adapter.ZonesListAdapter;
import net.brilazo.yottaguard.controller.InspectionController;
import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.controller.ZoneController;
import net.brilazo.yottaguard.enums.InspectionState;
import net.brilazo.yottaguard.enums.QuestionTypes;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.fragments.BaseFragment;
import net.brilazo.yottaguard.inspection.adapters.InspectionsModelAdapter;
import net.brilazo.yottaguard.inspection.listeners.InspectionDataChangedListener;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.model.Audio;
import net.brilazo.yottaguard.model.Image;
import net.brilazo.yottaguard.model.Question;
import net.brilazo.yottaguard.model.QuestionCategory;
import net.brilazo.yottaguard.model.Site;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.model.Video;
import net.brilazo.yottaguard.model.Zone;
import net.brilazo.yottaguard.projectInspections.model.ProjectInspection;
import net.brilazo.yottaguard.utils.PrefManager;
import net.brilazo.yottaguard.utils.Utils;

public class InspectionMetaDataFragment extends BaseFragment implements View.OnClickListener {

    private Spinner inspectionType;
    private Spinner inspectionZone;
    private Spinner inspectionSite;
    private EditText inspectionName;
    private EditText inspectionModel;
    private UserProfile profile;
    private InspectionsModelAdapter inspectionAdapter;
    private Inspection currentInspection;
    private HandlerThread thread;
    private ServiceHandler mServiceHandler;
    private InspectionDataChangedListener medaDatalistener;
    private boolean processed;
    private Handler mainHandler;
    private InspectionController controller;
    private ZonesListAdapter zonesAdapter;
    private SitesListAdapter sitesAdapter;
    private ZoneController zoneController;
    private int service;
    private ProgressBar progressBar;
    private LinearLayout container;
    /**
     * Set to true only when updateUI loads an existing inspection; it decides whether a model
     * change needs confirmation.
     */
    private boolean isInEditMode = false;
    /**
     * True while the user has picked a model whose id differs from the loaded inspection's model
     * id; the change is applied only after confirmation.
     */
    private boolean isModelChanged = false;
    /**
     * Model id of the loaded inspection, or null for a new one; the model selector compares
     * against it.
     */
    private String inspectionModelId;

    private YottaApplication app;

    public InspectionMetaDataFragment() {
        // Required empty public constructor
    }

    /**
     * Rejects a host activity that does not implement InspectionDataChangedListener. It also
     * creates the background handler before onCreateView, because init posts work to it.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (!(activity instanceof InspectionDataChangedListener)) {
            throw new IllegalStateException("Activity must implement fragment's InspectionDataChangedListener.");
        }
        medaDatalistener = (InspectionDataChangedListener) activity;

        thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // Background work posts its UI updates through this handler, since views may only be
        // touched on the main thread.
        mainHandler = new Handler(getActivity().getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inspection_metadata, container, false);
        // A null inspection here means a new one is being created; updateUI builds it later.
        currentInspection = getYottaApplication().getCurrentInspection();
        if (currentInspection != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(currentInspection.inspectionName);
        }
        // Must be set before init, which reads the profile from it.
        app = getYottaApplication();
        init(view);
        return view;
    }

    private void init(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.progess_loading);
        container = (LinearLayout) view.findViewById(R.id.main_container);
        // The form stays hidden behind the progress bar until updateUI has bound the adapters.
        showProgress(true);
        // Falls back to the plain inspection service when the preference is absent; the value
        // picks which model adapter message 1 builds.
        service = PrefManager.getInt(getActivity(), "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex());
        view.findViewById(R.id.inspection_meta_data_edit_ok).setOnClickListener(this);
        profile = app.getProfile();
        // Loads the profile on demand and caches it in the application, so later reads of
        // app.getProfile() find it.
        if (profile == null) {
            profile = new ProfileController(getActivity()).getProfile();
            app.setProfile(profile);
        }

        inspectionName = (EditText) view.findViewById(R.id.inspection_name);
        inspectionName.setHint(profile.literals.lbl_InspectionName_PlaceHolder);

        inspectionModel = (EditText) view.findViewById(R.id.inspection_model);
        inspectionType = (Spinner) view.findViewById(R.id.inspection_type);
        inspectionZone = (Spinner) view.findViewById(R.id.inspection_zone);
        inspectionSite = (Spinner) view.findViewById(R.id.inspection_site);
        TextView inspectionText = (TextView) view.findViewById(R.id.textView1);
        inspectionText.setText(profile.literals.lbl_info_inspectied_in_current_qurter);

        // Listeners are attached before any adapter exists; they first fire once updateUI sets
        // adapters and selections.
        inspectionType.setOnItemSelectedListener(inspectionModelSelector);
        inspectionSite.setOnItemSelectedListener(inspectionSiteSelector);
        inspectionZone.setOnItemSelectedListener(inspectionZoneSelector);
        // Message 1 builds the adapters on the background thread and ends by posting updateUI.
        Message msg = mServiceHandler.obtainMessage();
        msg.what = 1;
        mServiceHandler.sendMessage(msg);

    }

    private void showProgress(boolean flag) {
        if (flag) {
            progressBar.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each zone pick rebuilds the site list for that zone through setCurrentZone.
     */
    private AdapterView.OnItemSelectedListener inspectionZoneSelector = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
            setCurrentZone(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    /**
     * The chosen site is read back from the spinner's position when OK is pressed, not stored
     * here.
     */
    private AdapterView.OnItemSelectedListener inspectionSiteSelector = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
            sitesAdapter.getItem(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    /**
     * Position of the model to apply once a pending change is confirmed.
     */
    private int selectedModelPos = 0;

    private AdapterView.OnItemSelectedListener inspectionModelSelector = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
            // When an inspection is being edited, picking a model with a different id
            // (case-insensitive) marks a pending change; for example, stored "A" and picked "B"
            // sets the flag and remembers pos. Re-picking the stored model clears the flag. For a
            // new inspection, where the id is null, the model is applied at once.
            if (inspectionModelId != null && inspectionModelId.equalsIgnoreCase(inspectionAdapter.getItem(pos).accountInspectionModelId) == false) {
                isModelChanged = true;
                selectedModelPos = pos;
            } else {
                isModelChanged = false;
                if (inspectionModelId == null) {
                    changeModel(pos);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    /**
     * Runs on the main thread after message 1. It binds the adapters, then either starts a new
     * inspection or loads the stored one into the form.
     */
    Runnable updateUI = new Runnable() {

        @Override
        public void run() {
            // The fragment may have been detached while the background work ran, so the views are
            // not touched then.
            if (getActivity() == null || !(isAdded() || isVisible())) {
                return;
            }
            inspectionType.setAdapter(inspectionAdapter);
            inspectionZone.setAdapter(zonesAdapter);
            if (currentInspection == null) {
                currentInspection = new Inspection();
                // A new inspection starts in the NEW state and, when the adapter has any models,
                // with the first one applied.
                currentInspection.inspectionState = InspectionState.NEW;
                if (profile.defaultInspectionNameRequired) {

                    // The default name is the profile label, an underscore, and the current epoch
                    // milliseconds, e.g. label "X" gives "X_" followed by the millis.
                    String name = String.format(Locale.ENGLISH, "%s_%d", profile.literals.lbl_yotta_inspection,
                            System.currentTimeMillis());
                    inspectionName.setText(name);
                }
                if (inspectionAdapter.getCount() > 0) {
                    currentInspection.setInspectionModel(inspectionAdapter.getItem(0));
                }
                if (zonesAdapter.getCount() > 0) {
                    // The default zone is found by the string form of profile.defaultZoneId;
                    // selecting it fires the zone listener, which loads that zone's sites.
                    int selectedPosition = zonesAdapter.getPosition(Integer
                            .toString(profile.defaultZoneId));
                    inspectionZone.setSelection(selectedPosition);
                }

            } else {

                isInEditMode = true;
                inspectionName.setText(currentInspection.inspectionName);
                // Set before the model spinner's selection below, so the listener sees a non-null
                // id and does not reapply the stored model.
                inspectionModelId = currentInspection.accountInspectionModelId;
                inspectionZone.setSelection(zonesAdapter.getPosition(zoneController.getZone(currentInspection.zoneId)));

                // With flag 5, the name and model cannot be changed, and the model is shown as
                // disabled text in place of the spinner.
                if (currentInspection.flag == 5) {
                    inspectionType.setEnabled(false);
                    inspectionName.setEnabled(false);
                    inspectionModel.setText(currentInspection.accountInspectionModel);
                    inspectionModel.setVisibility(View.VISIBLE);
                    inspectionModel.setEnabled(false);
                    inspectionType.setVisibility(View.GONE);
                } else {
                    inspectionType.setSelection(inspectionAdapter.getPosition(controller
                            .getInspectionMode(currentInspection.accountInspectionModelId)));
                }
            }
            showProgress(false);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.inspection_meta_data_edit_ok:
                setInspectionMetaData();
                break;
        }

    }

    /**
     * Checks run in this order: name, site, model. Any failure shows a toast and leaves the
     * inspection unsaved.
     */
    private void setInspectionMetaData() {
        if (processed) {
            return;
        }
        String name = inspectionName.getText().toString();
        // A name of 1 to 999 characters is stored as both name and description; for example, a
        // 1000-character name takes the length-error branch.
        if (!TextUtils.isEmpty(name) && name.length() < 1000) {
            currentInspection.description = name;
            currentInspection.inspectionName = name;

        } else if (TextUtils.isEmpty(name)) {

            shortToast(profile.literals.lbl_error_no_inspection_name);
            return;
        } else if (name.length() >= 1000) {

            shortToast(profile.literals.lbl_error_inspection_name_length);
            return;

        }
        // With no site selected, nothing below runs and the no-site error is shown.
        if (inspectionSite.getSelectedItem() != null) {
            Site currSite = sitesAdapter.getItem(inspectionSite.getSelectedItemPosition());
            currentInspection.site = currSite.description;
            currentInspection.siteId = currSite.siteId;
            if (currentInspection.flag != 5) {
                if (inspectionType.getSelectedItem() == null) {
                    shortToast(profile.literals.lbl_error_no_inspection_model);
                    return;
                }
                // While a model change is pending in edit mode, the stored model name is kept;
                // setInspectionModel replaces it after confirmation.
                if (!(isInEditMode && isModelChanged)) {
                    currentInspection.accountInspectionModel = inspectionType.getSelectedItem().toString();
                }
            }
            if (inspectionZone.getSelectedItem() != null) {
                Zone currZone = zonesAdapter.getItem(inspectionZone.getSelectedItemPosition());
                currentInspection.zone = currZone.description;
                currentInspection.zoneId = currZone.zoneId;
            }

            // The project id is only filled in when missing, but the project's model list is
            // copied whenever a project inspection exists.
            ProjectInspection projectInspection = app.getProjectInspection();
            if (projectInspection != null) {
                if (app.isInspectionForProject()) {
                    if (currentInspection.projectInspectionId == null) {
                        currentInspection.projectInspectionId = projectInspection.projectInspectionId;
                    }
                }
                currentInspection.projectModels = projectInspection.projectModels;
            }

            // Unless the inspection asks to keep its sign-off, editing one with flag 0 (and no
            // pending model change) deletes the site-in-charge signature file and clears the name
            // and notes that go with it.
            if (currentInspection.keepSignAfterModification == false) {
                if (currentInspection.siteInchargeLocalUrl != null &&
                        currentInspection.flag == 0 && !(isInEditMode && isModelChanged)) {
                    File file = new File(currentInspection.siteInchargeLocalUrl);
                    if (file.exists()) {
                        file.delete();
                    }
                    currentInspection.siteInchargeLocalUrl = null;
                    currentInspection.siteInchargeName = null;
                    currentInspection.notes = null;
                }
            }
            // The edited fields are stored in the application before any dialog, so they stay
            // there even if the model change is cancelled.
            app.setCurrentInspection(currentInspection);
            if (isInEditMode) {
                if (isModelChanged) {
                    // Confirming sends message 2, which deletes the attachments and then posts
                    // changeModelForInspection. The early return leaves notifying the listener to
                    // that runnable.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(profile.literals.lbl_message_change_inspection_modle);
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Message message = mServiceHandler
                                            .obtainMessage();
                                    message.what = 2;
                                    mServiceHandler.sendMessage(message);
                                }
                            });

                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                    return;
                }
            } else {
                if (isModelChanged) {
                    changeModel(selectedModelPos);
                    app.setCurrentInspection(currentInspection);
                }
            }
            medaDatalistener.onMetaDataEdited(currentInspection);
        } else {
            shortToast(R.string.error_no_site);
        }

    }

    /**
     * Applies the model at pos, then rebuilds the site list for the zone currently selected.
     */
    private void changeModel(int pos) {
        currentInspection.setInspectionModel(inspectionAdapter.getItem(pos));
        setCurrentZone(inspectionZone.getSelectedItemPosition());
    }

    /**
     * Creates a fresh site list for the zone id; the spinner starts at its first site.
     */
    private void setCurrentSite(String currZone) {
        sitesAdapter = new SitesListAdapter(getActivity(), currZone);
        inspectionSite.setAdapter(sitesAdapter);
        sitesAdapter.notifyDataSetChanged();
    }

    /**
     * If the chosen zone matches the inspection's stored zone, the stored site is reselected;
     * otherwise the new zone's sites are shown from the top. For example, with stored zone "12"
     * and site "7", picking zone "12" restores site 7, while picking zone "13" lists zone 13's
     * sites.
     */
    private void setCurrentZone(int pos) {
        Zone currZone = zonesAdapter.getItem(pos);
        if (currentInspection.zoneId != null && currZone.zoneId.equalsIgnoreCase(currentInspection.zoneId)) {
            sitesAdapter = new SitesListAdapter(getActivity(), currentInspection.zoneId);
            inspectionSite.setAdapter(sitesAdapter);
            sitesAdapter.notifyDataSetChanged();
            inspectionSite.setSelection(sitesAdapter.getPositionById(currentInspection.siteId));
        } else {
            setCurrentSite(currZone.zoneId);
        }
    }

    @Override
    public void onDetach() {
        // Quitting the looper discards messages still pending for the background thread; runnables
        // already posted to the main thread are stopped by updateUI's attachment check.
        thread.quit();
        super.onDetach();
    }

    /**
     * Runs on the background thread. Message 1 builds the controllers and adapters; message 2
     * deletes files for a confirmed model change.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1:
                    controller = new InspectionController(getActivity());
                    zoneController = new ZoneController(getActivity());
                    zonesAdapter = new ZonesListAdapter(getActivity());
                    // For project inspections, the models come from the application's project, or
                    // from the current inspection's own project models when no project is set.
                    if (service == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) {
                        inspectionAdapter = new InspectionsModelAdapter(getActivity());
                    } else if (service == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
                        ProjectInspection projectInspection = getYottaApplication().getProjectInspection();
                        if (projectInspection == null) {
                            inspectionAdapter = new InspectionsModelAdapter(getActivity(), currentInspection.projectModels);
                        } else {
                            inspectionAdapter = new InspectionsModelAdapter(getActivity(), projectInspection.projectModels);
                        }
                    }
                    mainHandler.post(updateUI);
                    break;

                case 2:
                    deleteInspectionFiles();
                    mainHandler.post(changeModelForInspection);
                    break;

            }

        }
    }

    /**
     * This deletes every local attachment of every answer, plus the signature file. For a
     * signature question, the file path is read from the signatureLocalUrl field of its first
     * possible answer.
     */
    private void deleteInspectionFiles() {
        for (QuestionCategory category : currentInspection.accountQuestionCategories) {
            for (Question question : category.accountQuestions) {
                for (Image image : question.attachments.images) {
                    Utils.deleteFile(image.localPath);
                }
                for (Audio audio : question.attachments.audios) {
                    Utils.deleteFile(audio.localPath);
                }
                for (Video video : question.attachments.videos) {
                    Utils.deleteFile(video.localPath);
                }
                if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
                    if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
                        Utils.deleteFile(question.accountPossibleAnswers.get(0).signatureLocalUrl);
                    }
                }

            }

        }
        if (currentInspection.siteInchargeLocalUrl != null) {
            Utils.deleteFile(currentInspection.siteInchargeLocalUrl);
        }
    }

    /**
     * Runs on the main thread after the files are deleted. It clears the sign-off fields, applies
     * the pending model, stores the inspection and notifies the activity.
     */
    Runnable changeModelForInspection = new Runnable() {

        @Override
        public void run() {
            currentInspection.siteInchargeLocalUrl = null;
            currentInspection.siteInchargeName = null;
            currentInspection.notes = null;
            currentInspection.setInspectionModel(inspectionAdapter.getItem(selectedModelPos));
            getYottaApplication().setCurrentInspection(currentInspection);
            medaDatalistener.onMetaDataEdited(currentInspection);
            showProgress(false);
        }
    };

    /**
     * Formats the current time with a leading space, as year-month-day, then
     * hours:minutes:seconds, then milliseconds, in the default locale.
     */
    protected String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat(" yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        return sdf.format(new Date(System.currentTimeMillis()));
    }
}
