/*
 * Shows the attachments of the project held by the app object as a grid, and opens a tapped
 * attachment from its uploaded path. A tap builds a view intent from that path. If
 * checkIfIntentExists rejects the intent, an indefinite snackbar offers to hand the same path to
 * the system download manager instead. The project must already be stored in the app object before
 * this screen starts, because onCreate reads its attachment list directly.
 */
package net.brilazo.yottaguard.pwo.activities;

import android.app.DownloadManager;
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
import net.brilazo.yottaguard.pwo.adapters.PwoAttachmentsAdapter;
import net.brilazo.yottaguard.pwo.model.Attachment;
import net.brilazo.yottaguard.pwo.model.Project;
import net.brilazo.yottaguard.utils.YLog;

public class ProjectAttachmentsActivity extends BaseActivity {

    private GridView attachmentsGrid;
    private Project currentProject;
    private List<Attachment> attachments;
    /**
     * The click position is used as an index into the same list that was given to the grid's
     * adapter, so both must keep the same order.
     */
    private AdapterView.OnItemClickListener attachmentsClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Attachment attachment = attachments.get(position);
            YLog.d("Selected Url", attachment.uploadedAttachment);
            YLog.d("Selected Name", attachment.attachmentName);
            openAttachment(attachment.uploadedAttachment);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Relies on ProjectDetailsActivity having stored the project through setProjectWo before
        // opening this screen; with no stored project, the field access two lines below would
        // throw.
        currentProject = getApp().getProjectWo();
        attachmentsGrid = findViewById(R.id.pwo_attachments_grid);
        attachments = currentProject.attachments;
        attachmentsGrid.setAdapter(new PwoAttachmentsAdapter(this, attachments));
        attachmentsGrid.setOnItemClickListener(attachmentsClickListener);
    }

    private void openAttachment(final String attachmentPath){
        // The stored path is parsed into a URI as it stands; no scheme or encoding is added.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachmentPath));
        if(checkIfIntentExists(intent)) {
            startActivity(intent);
        }else{
            showSnackForDownload(attachmentPath);
        }
    }

    // No app can open the attachment, so offer to download it instead
    private void showSnackForDownload(final String attachmentPath){
        // LENGTH_INDEFINITE keeps the offer on screen until the user taps the action or the
        // snackbar is dismissed.
        final Snackbar snackbar=Snackbar.make(attachmentsGrid,R.string.attachment_no_action, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.attachment_download, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
                DownloadManager downloadManager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                // Only the URI is given to the request, so every other download setting keeps the
                // download manager's default.
                DownloadManager.Request request=new DownloadManager.Request(Uri.parse(attachmentPath));
                downloadManager.enqueue(request);
            }
        });
        snackbar.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen and returns to whichever screen opened it; the item is
        // still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_project_attachments;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }


}
