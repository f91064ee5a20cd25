/*
 * Shows a work order's attachments as list rows, each with the attachment's name over a thumbnail.
 * getView binds rows through a ViewHolder. The thumbnail depends on the file extension of the
 * uploaded attachment's URL: image extensions load the file itself through Picasso, while other
 * types load a bundled icon chosen by getDrawableIcon.
 */
package net.brilazo.yottaguard.pwo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.pwo.model.Attachment;

public class PwoAttachmentsAdapter extends YottaBaseAdapter {

    private Context mContext;
    private List<Attachment> attachments;
    String[] extensions = new String[]{"xls", "xlsx", "doc", "docx", "ppt", "pptx", "pdf", "jpeg", "png", "mp3", "avi"};


    public PwoAttachmentsAdapter(Context context, List<Attachment> attachments) {
        super(context);
        setup(context, attachments);
    }

    private void setup(Context context, List<Attachment> attachments){
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is kept by reference, not copied, so getCount and getItem see changes the
        // caller makes to it.
        this.attachments = attachments;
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
       View view = convertView;
        if (view == null)
            view = inflater.inflate(R.layout.wo_media_item, parent, false);

        // A ViewHolder is built on every call, whether the view was recycled or not, and is then
        // stored as the row's tag.
        ViewHolder viewHolder = new ViewHolder(view);
        onBindViewHolder(viewHolder, position);
        view.setTag(viewHolder);

        return view;
    }

    public void onBindViewHolder(ViewHolder holder, int position) {

        Attachment attachment = attachments.get(position);
        holder.placeName.setText(attachment.attachmentName);

        // The name strip gets the transparent_black colour on every bind.
        holder.placeNameHolder.setBackgroundColor(mContext.getResources().getColor(R.color.transparent_black));
        setDisplayImage(attachment, holder.placeImage);
    }

    private void setDisplayImage(Attachment media, ImageView placeImage){
        // getFileExtensionFromUrl returns an empty string when the URL has no extension, and an
        // empty extension falls through to the generic icon.
        String extension = MimeTypeMap.getFileExtensionFromUrl(media.uploadedAttachment);

        // The image check ignores case, so "PNG" or "Jpg" URLs load the file itself. The image is
        // fitted inside the view, with a loading placeholder shown until it arrives.
        if(extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpeg") ||
                extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("bmp") ||
                extension.equalsIgnoreCase("bmp")) {


            Picasso.with(mContext)
                    .load(media.uploadedAttachment)
                    .fit().placeholder(R.drawable.ic_loading)
                    .centerInside()
                    .into(placeImage);

        }else {
            // Non-image files show a type icon instead of a preview
            Picasso.with(mContext)
                    .load(getDrawableIcon(extension))
                    .fit().centerInside().into(placeImage);
        }

    }

    /**
     * Maps an extension to an icon resource by exact, case-sensitive match: "docx" gives the Word
     * icon and "m4a" the audio icon, while "PDF", "txt" or an empty string all get the generic
     * document icon.
     */
    private int getDrawableIcon( String extension){
        int icon;

        switch (extension){
            case "doc":
            case "docx":
                icon = R.drawable.ic_file_type_word;
                break;
            case "xls":
            case "xlsx":
                icon = R.drawable.ic_file_type_xls;
                break;
            case "ppt":
            case "pptx":
                icon = R.drawable.ic_file_type_ppt;
                break;
            case "pdf":
                icon = R.drawable.ic_file_type_pdf;
                break;

            case "m4a":
            case "mp3":
                icon = R.drawable.ic_file_type_audio;
                break;
            case "mp4":
            case "avi":
                icon = R.drawable.ic_file_type_video;
                break;

            default:
                icon = R.drawable.ic_file_type_document;
                break;

        }
        return icon;
    }


    public class ViewHolder {
        public LinearLayout placeHolder;
        public TextView placeName;
        public CheckBox isDeleteReady;
        public ImageView placeImage;
        public LinearLayout placeNameHolder;

        public ViewHolder(View v) {
            placeHolder = (LinearLayout) v.findViewById(R.id.mainHolder);
            placeName = (TextView) v.findViewById(R.id.media_name);
            placeNameHolder = (LinearLayout)v.findViewById(R.id.media_holder);
            placeImage = (ImageView) v.findViewById(R.id.media_image);
            isDeleteReady = (CheckBox)v.findViewById(R.id.is_delete_ready);
        }
    }

    /**
     * Crops a bitmap to its centred square. A 400x300 source gives size 300, x = 50 and y = 0, so
     * the result is the 300x300 middle. The source is recycled only when createBitmap returned a
     * different bitmap, because recycling the same object would also destroy the result.
     */
    public class CropSquareTransformation implements Transformation {
        @Override public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        /**
         * Picasso uses this key to keep this transformation's cached results apart from other
         * transformations' results.
         */
        @Override public String key() { return "square()"; }
    }
}
