/*
 * Keeps in-memory state for the signed-in user and the item being worked on, shared by every
 * screen and service in the process, and registers the app's notification channels when the
 * process starts. All fields are plain memory and are gone when the process dies. Only the profile
 * is rebuilt on demand, from the local database through ProfileController. Two unrelated WorkOrder
 * types are kept apart: the imported template one and the fully qualified workorder one, each with
 * its own current item and factory.
 */
package net.brilazo.yottaguard;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import java.util.List;
import java.util.UUID;

import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.model.InspectionModel;
import net.brilazo.yottaguard.model.UserProfile;
import net.brilazo.yottaguard.projectInspections.model.ProjectInspection;
import net.brilazo.yottaguard.pwo.model.Project;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.utils.YottaConstants;

/**
 * Application object: holds the signed-in user's profile and the item each service is working
 * on, and creates the notification channels the services and receivers post on.
 */
public class YottaApplication extends Application {

    private UserProfile profile;
    private String userName;
    private String accessToken;
    private List<InspectionModel> models;

    private Inspection currentInspection;
    private WorkOrder currentWO;
    /**
     * Written fully qualified because the imported name WorkOrder already refers to the template
     * work order type.
     */
    private net.brilazo.yottaguard.workorder.model.WorkOrder currentWorkOrder;
    private ProjectInspection projectInspection;
    private Project projectWo;
    private boolean inspectionForProject;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are registered here, before any service or receiver can post a notification.
        // Creating a channel again with an existing id does not make a second channel.
        createNotificationChannels();
    }

    private void createNotificationChannels() {
        // Notification channels exist only from API 26, so older versions skip this and post
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Low importance, so the progress notification of an ongoing submission shows without
            // sound.
            manager.createNotificationChannel(new NotificationChannel(YottaConstants.INSPECTION_SUBMISSION_CHANNEL,
                    getString(R.string.submission_inprogress), NotificationManager.IMPORTANCE_LOW));
            // Default importance for push messages, so they can alert the user.
            manager.createNotificationChannel(new NotificationChannel(YottaConstants.INSPECTION_PUSHMESSAGE_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * In a process started cold (a receiver after boot, a service in the background) the profile
     * is read back from the local database.
     */
    public UserProfile getProfile() {
        // The null check also covers the case after clearUserData calls setProfile(null): the next
        // call reads from the database again instead of returning the previous user's profile.
        if (profile == null) {
            profile = new ProfileController(this).getProfile();
        }
        return profile;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setModels(List<InspectionModel> models) {
        this.models = models;
    }

    public Inspection getCurrentInspection() {
        return currentInspection;
    }

    public void setCurrentInspection(Inspection currentInspection) {
        this.currentInspection = currentInspection;
    }

    public WorkOrder getCurrentWO() {
        return currentWO;
    }

    public void setCurrentWO(WorkOrder currentWO) {
        this.currentWO = currentWO;
    }

    /**
     * A new template work order with its local id, which the local store looks it up by.
     */
    public WorkOrder createWO() {
        WorkOrder workOrder = new WorkOrder();
        // A random UUID string, so two work orders created on the device never share a local id.
        workOrder.id = UUID.randomUUID().toString();
        return workOrder;
    }

    public net.brilazo.yottaguard.workorder.model.WorkOrder getCurrentWorkOrder() {
        return currentWorkOrder;
    }

    public void setCurrentWorkOrder(net.brilazo.yottaguard.workorder.model.WorkOrder currentWorkOrder) {
        this.currentWorkOrder = currentWorkOrder;
    }

    public net.brilazo.yottaguard.workorder.model.WorkOrder createWorkOrder() {
        net.brilazo.yottaguard.workorder.model.WorkOrder workOrder = new net.brilazo.yottaguard.workorder.model.WorkOrder();
        // Same id scheme as createWO, applied to the other WorkOrder type.
        workOrder.id = UUID.randomUUID().toString();
        return workOrder;
    }

    public ProjectInspection getProjectInspection() {
        return projectInspection;
    }

    public void setProjectInspection(ProjectInspection projectInspection) {
        this.projectInspection = projectInspection;
    }

    public Project getProjectWo() {
        return projectWo;
    }

    public void setProjectWo(Project projectWo) {
        this.projectWo = projectWo;
    }

    public boolean isInspectionForProject() {
        return inspectionForProject;
    }

    public void setInspectionForProject(boolean inspectionForProject) {
        this.inspectionForProject = inspectionForProject;
    }
}
