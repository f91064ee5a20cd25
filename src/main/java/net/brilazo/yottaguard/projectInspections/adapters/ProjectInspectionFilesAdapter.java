/*
 * Shows a list of inspection attachments in an adapter-backed list, one row per attachment with
 * its name and a preview image. getView reuses a recycled row or inflates a new one, wraps it in a
 * ViewHolder and hands it to onBindViewHolder. Binding sets the name and then setDisplayImage,
 * which chooses the preview from the file extension in the attachment's upload URL. Image files
 * are fetched from that URL with Picasso, and other files get a bundled icon from getDrawableIcon.
 * The adapter keeps the caller's list by reference and the context and inflater stored in setup,
 * so every method depends on setup having run in the constructor.
 */
package net.brilazo.yottaguard.projectInspections.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.projectInspections.model.Attachment;

public class ProjectInspectionFilesAdapter extends YottaBaseAdapter {
    private Context mContext;
    private List<Attachment> attachments;
    String[] extensions = new String[]{
            "xls", "xlsx",
            "doc", "docx", "ppt", "pptx",
            "pdf", "jpeg", "png", "mp3", "avi"
    };

    public ProjectInspectionFilesAdapter(Context context, List<Attachment> mediaList) {
        super(context);

        setup(context, mediaList);
    }

    /**
     * Fills the inflater field that the class uses without declaring it, which getView needs
     * before it can inflate its first row.
     */
    private void setup(Context context, List<Attachment> mediaList) {
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The list is kept by reference, so changes the caller makes to it show up in getCount and
        // getView.
        attachments = mediaList;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public Attachment getItem(int position) {
        return attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is, and only the first rows of the list are inflated from
        // the layout.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.wo_media_item, parent, false);
        }

        // The holder is rebuilt from the row's views on each call rather than read back from the
        // tag.
        ViewHolder holder = new ViewHolder(convertView);

        onBindViewHolder(holder, position);
        convertView.setTag(holder);

        return convertView;
    }

    public void onBindViewHolder(ViewHolder holder, int position) {

        Attachment attachment = attachments.get(position);
        holder.placeName.setText(attachment.attachmentName);
        // The background is set on every bind, so a recycled row always shows the same translucent
        // label strip.
        holder.placeNameHolder.setBackgroundColor(mContext.getResources().getColor(R.color.transparent_black));
        setDisplayImage(attachment, holder.placeImage);
    }

    private void setDisplayImage(Attachment attachment, ImageView placeImage) {

        // The extension is read from the URL, so for ".../site.JPG" it is "JPG". The framework
        // returns an empty string when it finds none, and that falls through to the default icon
        // below.
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(attachment.uploadedAttachment);
        // The comparisons ignore case, so "JPG" and "Png" are loaded as images.
        if (fileExtension.equalsIgnoreCase("png") || fileExtension.equalsIgnoreCase("jpeg") || fileExtension.equalsIgnoreCase("jpg")
                || fileExtension.equalsIgnoreCase("bmp") || fileExtension.equalsIgnoreCase("bmp")) {

            // fit() waits until the ImageView has been measured and scales the download to its
            // bounds. The loading drawable is shown until the image arrives.
            Picasso.with(mContext)
                    .load(attachment.uploadedAttachment)
                    .fit()
                    .placeholder(R.drawable.ic_loading)
                    .centerInside()
                    .into(placeImage);
        } else {

            // Non-image files show a local drawable instead of downloading the file.
            int resourceId = getDrawableIcon(fileExtension);

            Picasso.with(mContext)
                    .load(resourceId)
                    .fit()
                    .centerInside()
                    .into(placeImage);
        }
    }

    /**
     * Maps an extension to a file-type icon. The cases are case-sensitive, so "docx" gets the word
     * icon while "DOCX", an empty string or any unlisted type such as "txt" gets the generic
     * document icon. "m4a" and "mp4" are matched here too.
     */
    private int getDrawableIcon(String ext) {

        int resourceId;
        switch (ext) {

            case "xls":
            case "xlsx":

                resourceId = R.drawable.ic_file_type_xls;
                break;

            case "doc":
            case "docx":

                resourceId = R.drawable.ic_file_type_word;
                break;

            case "ppt":
            case "pptx":

                resourceId = R.drawable.ic_file_type_ppt;
                break;

            case "pdf":

                resourceId = R.drawable.ic_file_type_pdf;
                break;

            case "mp3":
            case "m4a":

                resourceId = R.drawable.ic_file_type_audio;
                break;

            case "avi":
            case "mp4":

                resourceId = R.drawable.ic_file_type_video;
                break;

            default:
                resourceId = R.drawable.ic_file_type_document;
                break;
        }

        return resourceId;
    }

    /**
     * Holds the views of one wo_media_item row, found by id when the holder is built.
     */
    public class ViewHolder {

        public LinearLayout placeNameHolder;
        public LinearLayout placeHolder;
        public TextView placeName;
        public ImageView placeImage;
        public CheckBox isDeleteReady;

        public ViewHolder(View view) {

            placeHolder = (LinearLayout) view.findViewById(R.id.mainHolder);
            placeName = (TextView) view.findViewById(R.id.media_name);
            placeNameHolder = (LinearLayout) view.findViewById(R.id.media_holder);
            placeImage = (ImageView) view.findViewById(R.id.media_image);
            isDeleteReady = (CheckBox) view.findViewById(R.id.is_delete_ready);
        }
    }
}
