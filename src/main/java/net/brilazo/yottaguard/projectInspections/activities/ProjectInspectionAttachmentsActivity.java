/*
 * Shows the attachments of the project inspection held on the app object in a grid, and opens the
 * one the user taps. onCreate reads the current ProjectInspection from getApp() and gives its
 * attachments list to the grid adapter. The click listener looks up the tapped entry in that same
 * list and passes its uploaded path to openAttachment. That method launches a view intent for the
 * path, or offers a download through the system DownloadManager when checkIfIntentExists returns
 * false. The details screen stores the project on the app object before starting this one.
 */
package net.brilazo.yottaguard.projectInspections.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.projectInspections.adapters.ProjectInspectionFilesAdapter;
import net.brilazo.yottaguard.projectInspections.model.Attachment;
import net.brilazo.yottaguard.projectInspections.model.ProjectInspection;
import net.brilazo.yottaguard.utils.YLog;

public class ProjectInspectionAttachmentsActivity extends BaseActivity {

    private ProjectInspection currentProject;
    private GridView attachmentsGrid;
    private List<Attachment> attachments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited toolbar field is used after super.onCreate, so BaseActivity must have set
        // it by then.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // A project must already be stored on the app object, because its attachments are read
        // just below.
        currentProject = getApp().getProjectInspection();

        attachmentsGrid =  (GridView) findViewById(R.id.pwo_attachments_grid);
        // Kept as a field so that the click listener indexes the same list the adapter displays,
        // and grid position i maps to attachments.get(i).
        attachments = currentProject.attachments;
        ProjectInspectionFilesAdapter adapter = new ProjectInspectionFilesAdapter(this, attachments);
        attachmentsGrid.setAdapter(adapter);

        attachmentsGrid.setOnItemClickListener(attachmentsClickListener);
    }

    private AdapterView.OnItemClickListener attachmentsClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Attachment attachment =  attachments.get(i);
            YLog.d("Selected Url", attachment.uploadedAttachment);
            YLog.d("Selected Name", attachment.attachmentName);

            // The uploadedAttachment string is treated as a URI, both for viewing and for
            // downloading.
            openAttachment(attachment.uploadedAttachment);


        }
    };

    private void openAttachment(String attachmentPath) {

        Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachmentPath));
        // When checkIfIntentExists returns false, the path is not launched but offered for
        // download instead.
        if (checkIfIntentExists(newIntent)) {
            startActivity(newIntent);

        } else {
            showSnackForDownload(attachmentPath);
        }
    }


    private void showSnackForDownload(final String attachmentPath) {
        // LENGTH_INDEFINITE keeps the prompt on screen until the user acts on it or it is
        // dismissed.
        final Snackbar snackbar = Snackbar.make(attachmentsGrid, R.string.attachment_no_action, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.attachment_download, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The snackbar is dismissed first, then the same path is queued as a
                        // DownloadManager request with default settings.
                        snackbar.dismiss();
                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(attachmentPath));
                        downloadManager.enqueue(request);
                    }
                }
        );
        snackbar.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen, and the item still goes on to the superclass.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource(){
        // This layout must contain pwo_attachments_grid, which onCreate looks up.
        return R.layout.activity_project_attachments;
    }

    @Override
    protected int getToolbarResource(){
        return R.id.toolbar;
    }

}
