/*
 * Feeds a grid of work order media thumbnails and tracks which cells are selected. Each cell wraps
 * the inflated item layout in a CheckableLayout, and getView picks a loader by the media's numeric
 * type: pictures load through Picasso from a local file or a remote path, videos get a frame
 * extracted on a background task, and audio shows a fixed icon. Selection is a map from grid
 * position to Media, changed through setNewSelection, removeSelection and clearSelection, each of
 * which notifies the grid so checkboxes redraw. add files new media into the current work order
 * held by the application object.
 */
package net.brilazo.yottaguard.workorder.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.enums.MediaState;
import net.brilazo.yottaguard.model.Media;
import net.brilazo.yottaguard.ui.views.CheckableLayout;
import net.brilazo.yottaguard.workorder.model.Audio;
import net.brilazo.yottaguard.workorder.model.Image;
import net.brilazo.yottaguard.workorder.model.Video;

public class WorkOrderMediaDetailsGridAdapter extends BaseAdapter {

    private List<Media> list;
    private Context mContext;
    private HashMap<Integer,Media> mSelection = new HashMap<>();
    private YottaApplication app;
    private LayoutInflater inflater;

    /**
     * The list is cast without a check, so it must hold Media elements; any other element type
     * fails with a ClassCastException when an item is read.
     */
    public <T> WorkOrderMediaDetailsGridAdapter(Activity activity, List<T> list){

        mContext = activity.getApplicationContext();
        app = (YottaApplication)activity.getApplication();
        this.inflater =  (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list=(List<Media>)list;
    }


    // Media type: 1 = image, 3 = video, 2 = audio
    public void add(Media media){
        // add writes only into the current work order's media lists, never into this adapter's
        // list field, so the grid shows the new item only if list is one of those lists. Media
        // whose type or state matches no branch is dropped, but the notify below still runs.
        if (media.type == 1) {
            if(media.state == MediaState.BEFORE) {
                app.getCurrentWorkOrder().media.images.beforeImages.add((Image)media);
            } else if(media.state == MediaState.AFTER) {
                app.getCurrentWorkOrder().media.images.afterImages.add((Image)media);
            }
        } else if (media.type == 3) {
            if(media.state == MediaState.BEFORE) {
                app.getCurrentWorkOrder().media.videos.beforeVideos.add((Video)media);
            } else if(media.state == MediaState.AFTER) {
                app.getCurrentWorkOrder().media.videos.afterVideos.add((Video)media);
            }
        } else if (media.type == 2) {
            if(media.state == MediaState.BEFORE) {
                app.getCurrentWorkOrder().media.audios.beforeAudios.add((Audio)media);
            } else if(media.state == MediaState.AFTER) {
                app.getCurrentWorkOrder().media.audios.afterAudios.add((Audio)media);
            }
        }
        notifyDataSetChanged();
    }

    public List<Media> getList(){
        // Returns the live list, not a copy.
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Media getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView;
        CheckableLayout l;

        // A fresh cell wraps the inflated item layout in a CheckableLayout sized to its content.
        if (view == null) {
            rowView = inflater.inflate(R.layout.work_order_media_detail_grid_item, viewGroup, false);
            l = new CheckableLayout(mContext);
            l.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            l.addView(rowView);
        } else {
            // A recycled view must be a CheckableLayout whose first child is the item layout, as
            // built above; any other view throws a ClassCastException here.
            l = (CheckableLayout)view;
            rowView = l.getChildAt(0);
        }
        ImageView thumbNailImage = (ImageView) rowView.findViewById(R.id.media_thumbnail);
        CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.media_thumbnail_selected);

        Media media = getItem(i);
        // The thumbnail is tagged with its item so a late video frame is not shown on a reused view.
        thumbNailImage.setTag(media);
        if (media.type == 1) {
            loadPicture(media, thumbNailImage);
        } else if (media.type == 3) {
            loadVideo(media, thumbNailImage);
        } else if (media.type == 2) {
            loadVoice(media, thumbNailImage);
        }

        // A checked cell shows a ticked, disabled checkbox; an unchecked one hides it with GONE.
        // Both branches reset all three properties, so a recycled cell never keeps another cell's
        // state.
        if (isPositionChecked(i)) {
            checkBox.setChecked(true);
            checkBox.setEnabled(false);
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setChecked(false);
            checkBox.setEnabled(true);
            checkBox.setVisibility(View.GONE);
        }

        return l;
    }

    private void loadVoice(Media media, ImageView thumbNailImage) {
        // The media argument is ignored; every audio item gets the same voice icon.
        Picasso.with(mContext)
                .load(R.drawable.icn_voice_enable)
                .fit()
                .centerInside()
                .into(thumbNailImage);
    }

    private void loadVideo(Media media, ImageView thumbNailImage) {
        // Without a local file there is nothing to extract a frame from, so the generic video icon
        // is shown.
        if(TextUtils.isEmpty(media.localPath)) {
            Picasso.with(mContext)
                    .load(R.drawable.icn_video_enable)
                    .fit()
                    .centerInside()
                    .into(thumbNailImage);
        }else{
            // If Local Path exists
            File mFile = new File(media.localPath);
            // The task's frame is dropped if the row has since been recycled for another item.
            if(mFile.exists()) {
                new ThumbnailExtractorTask(media, thumbNailImage).execute();
            } else {
                // Cancelling drops any Picasso load still pending for this recycled view, so it
                // cannot land after the view is blanked.
                Picasso.with(mContext).cancelRequest(thumbNailImage);
                thumbNailImage.setImageDrawable(null);
            }
        }
    }

    private void loadPicture(Media media, ImageView thumbNailImage) {
        // With no local copy the picture is loaded from awsPath, with a loading placeholder until
        // it arrives.
        if (TextUtils.isEmpty(media.localPath)) {
            Picasso.with(mContext)
                    .load(media.awsPath)
                    .fit()
                    .placeholder(R.drawable.ic_loading)
                    .centerInside()
                    .into(thumbNailImage);
        } else {
            // If Local Path exists
            File mFile = new File(media.localPath);

            if(mFile.exists()) {
                // NO_CACHE makes Picasso neither read nor store the decoded bitmap in its memory
                // cache, so the file is decoded again on every bind and changes to it show up.
                Picasso.with(mContext)
                        .load(mFile)
                        .fit()
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .placeholder(R.drawable.ic_loading)
                        .centerInside()
                        .into(thumbNailImage);
            } else {
                Picasso.with(mContext).cancelRequest(thumbNailImage);
                thumbNailImage.setImageDrawable(null);
            }
        }

    }

    public  void clearSelection(){
        // A new map is created rather than the old one cleared, so maps or key sets handed out
        // earlier by getSelection or getCurrentCheckedPosition keep their old entries.
        mSelection = new HashMap<>();
        notifyDataSetChanged();
    }

    public HashMap<Integer,Media> getSelection(){
        return mSelection;
    }

    public void setNewSelection(int position, Media media) {
        // A second put for the same position replaces the Media stored there.
        mSelection.put(position, media);
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position) {
        Media media = mSelection.get(position);
        // Only a selection with a non-empty localPath counts as checked. A media with a null or
        // empty localPath stays in the map but draws unchecked, and a position never selected
        // returns false.
        return media != null && media.localPath != null && media.localPath.length() > 0 ;
    }

    public Set<Integer> getCurrentCheckedPosition() {
        // The key set is backed by the map, so it follows later puts and removes until
        // clearSelection swaps the map, and removing a key from it also removes the selection.
        return mSelection.keySet();
    }


    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Extracts a video frame off the UI thread and hands it to the thumbnail view on the UI
     * thread.
     */
    public class ThumbnailExtractorTask extends AsyncTask<Void, Void, Bitmap> {

        private Media media;
        private ImageView thumb;

        public ThumbnailExtractorTask(Media media, ImageView thumb) {
            this.media = media;
            this.thumb = thumb;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Builds a mini-kind frame from the local file; ThumbnailUtils returns null when it
            // cannot, and onPostExecute then clears the image.
            return ThumbnailUtils.createVideoThumbnail(media.localPath, MediaStore.Video.Thumbnails.MINI_KIND);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The check compares references, so only the same Media object still tagged on the
            // view lets the frame through.
            if (thumb.getTag() == media) {
                thumb.setImageBitmap(bitmap);
            }


        }
    }


    /**
     * A Picasso transformation that crops a bitmap to its centred square. For example, a 400x300
     * source gives size 300, x = (400 - 300) / 2 = 50 and y = 0, so the result is the 300x300
     * block starting at column 50.
     */
    public class CropSquareTransformation implements Transformation {
        @Override public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
            if (result != source) {
                // Picasso expects a transformation to recycle the input it replaces. An already
                // square source can come back as the same object from createBitmap, and it must
                // not be recycled then.
                source.recycle();
            }
            return result;
        }

        @Override public String key() {
            // Picasso adds this key to its cache key, so transformed results are cached apart from
            // untransformed ones.
            return "square()";
        }
    }
}
