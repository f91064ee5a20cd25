/*
 * Feeds a grid of an inspection's media items, drawing a thumbnail, a name and a selection check
 * for each. getView wraps each inflated item in a CheckableLayout and dispatches on media.type: 1
 * loads a picture from a local file or a pre-signed storage URL, 3 loads a video frame or a play
 * icon, and 2 loads a fixed voice icon. Selection is a map from grid position to Media that
 * callers change through setNewSelection, removeSelection and clearSelection. A long press on a
 * name stores the position in selectedPosition and opens SetMediaNameFragment, and the dialog's
 * save callback writes the new name back into that list item.
 */
package net.brilazo.yottaguard.inspection.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.aws.YottaStorageService;
import net.brilazo.yottaguard.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaguard.inspection.fragments.SetMediaNameFragment;
import net.brilazo.yottaguard.model.Media;
import net.brilazo.yottaguard.ui.views.CheckableLayout;
import net.brilazo.yottaguard.utils.YLog;
import net.brilazo.yottaguard.utils.YottaConstants;

public class InspectionMediaDetailsGridAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context mContext;
	private List<Media> list;
	private InspectionMediaActivity activity;

	/**
	 * Keyed by grid position, not by item, so removing or reordering list items does not move
	 * these entries.
	 */
	private HashMap<Integer, Media> mSelection = new HashMap<Integer, Media>();

	/**
	 * The activity must be an InspectionMediaActivity, since the rename dialog is shown through
	 * it. The inflater and Picasso use the application context. The list is cast, not copied, so
	 * every T must be a Media, and changes to the caller's list show up here.
	 */
	public <T> InspectionMediaDetailsGridAdapter(Activity activity, List<T> list) {
		this.mContext = activity.getApplicationContext();
		this.activity = (InspectionMediaActivity) activity;
		this.inflater = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = (List<Media>) list;
	}

	public List<Media> getList() {
		return list;
	}

	public int getCount() {
		return list.size();
	}
	
	@Override
	public Media getItem(int position) {
		return list.get(position);
	}
	
	public void clearSelection() {
	        // A new map replaces the old one, so a map or key set fetched earlier from
	        // getSelection or getCurrentCheckedPosition keeps its old entries.
	        mSelection = new HashMap<Integer, Media>();
	        notifyDataSetChanged();
	    }	

	    public HashMap<Integer, Media> getSelection() {
	             // Returns the live map, not a copy. Changes made through it do not call
	             // notifyDataSetChanged.
	             return mSelection ;
	    }
	   
	   public void setNewSelection(int position, Media obj) {
	           mSelection.put(position, obj);
	           notifyDataSetChanged();
	    }

	    private boolean isPositionChecked(int position) {
	    	Media obj = mSelection.get(position);
	    	// A position counts as checked only if a Media is stored for it and that Media has a
	    	// non-empty localPath. An entry with no local file stays unchecked.
	    	return obj!=null&&obj.localPath!=null&&obj.localPath.length()>0 ? true : false;
	 
	    }
	    
	    public Set<Integer> getCurrentCheckedPosition() {
	    	// The key set is a view of the map, so it changes as selections change and includes
	    	// entries that isPositionChecked rejects.
	    	return mSelection.keySet();
	    	
	    }
	    
	    public void removeSelection(int position) {
	    	mSelection.remove(position);
	    	notifyDataSetChanged();
	    }
	    
	    /**
	     * Written by a name long press and read by the rename callback. It links the two, since
	     * the dialog only returns the new name.
	     */
	    private int selectedPosition = 0;


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View mView = convertView;
		final CheckableLayout cl;
		
		// check if view is reused.
		if (mView == null) {
			mView = inflater.inflate(R.layout.inspection_media_detail_grid_item, parent, false);
			cl = new CheckableLayout(mContext);
			cl.setLayoutParams(new AbsListView.LayoutParams(
					android.widget.AbsListView.LayoutParams.WRAP_CONTENT,
					android.widget.AbsListView.LayoutParams.WRAP_CONTENT));
			cl.addView(mView);
		} else {
			// A reused view is the CheckableLayout returned below, so its first child is the
			// inflated item.
			cl = (CheckableLayout) mView;
			mView = cl.getChildAt(0);
		}

		ImageView thumbnail = mView.findViewById(R.id.media_thumbnail);
		CheckBox checkBox = mView.findViewById(R.id.media_thumbnail_selected);
		TextView nameView  = mView.findViewById(R.id.media_name);
		// The position is stored on the name view and read back when the long press fires.
		nameView.setTag(Integer.valueOf(position));

		final Media media = getItem(position);
		// The thumbnail is tagged with its item so a late video frame is not shown on a reused view.
		thumbnail.setTag(media);
		// Only media with a localPath can be renamed. A recycled view whose new item has no
		// localPath has its listener cleared.
		if(media.localPath != null) {
			nameView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					selectedPosition = (Integer) view.getTag();
					showNameUpdateDialog(media);
					YLog.d("Media Grid", "Long Click on name");
					return true;
				}
			});
		} else {
			nameView.setOnLongClickListener(null);
		}

		if (media.type == 1) {
			loadPicture(media, thumbnail);
		} else if (media.type == 3) {
			loadVideo(media, thumbnail);
		} else if (media.type == 2) {
			loadVoice(media, thumbnail);
		}
		// A null or empty name shows three dashes.
		if (TextUtils.isEmpty(media.attachmentName)) {
			nameView.setText("---");
		} else {
			nameView.setText(media.attachmentName);
		}

		// Checked items show a checked, disabled box. All others hide it, which also resets a
		// recycled row.
		if (isPositionChecked(position)) {
			checkBox.setChecked(true);
			checkBox.setEnabled(false);
			checkBox.setVisibility(View.VISIBLE);
		} else {
			checkBox.setChecked(false);
			checkBox.setEnabled(true);
			checkBox.setVisibility(View.GONE);

		}

		// The wrapper, not the inflated item, is returned, so convertView has this shape on the
		// next call.
		return cl;
	}

	private void showNameUpdateDialog(Media media) {
		InspectionMediaDetailsGridAdapter.this.showInspMediaRename(media);
	}

	private void loadVoice(Media media, ImageView thumbnail) {
		Picasso.with(mContext)
				.load(R.drawable.icn_voice_enable)
				.placeholder(R.drawable.ic_loading)
				.fit()
				.centerInside()
				.into(thumbnail);
	}

	private void loadVideo(Media obj, ImageView thumbnail) {
		if (TextUtils.isEmpty(obj.localPath)) {
			Picasso.with(mContext)
					.load(R.drawable.icn_play_video)
					.placeholder(R.drawable.ic_loading)
					.fit()
					.centerInside()
					.into(thumbnail);
		} else {
			File fileCheck = new File(obj.localPath);
			if (fileCheck.exists()) {
				// Extracting a video frame is slow, so it runs off the main thread. The result
				// is dropped if the view has since been recycled for another item.
				new ThumbnailExtractorTask(obj, thumbnail).execute();
			} else {
				Picasso.with(mContext).cancelRequest(thumbnail);
				thumbnail.setImageDrawable(null);
			}
		}

	}

	private void loadPicture(Media obj, ImageView thumbnail) {
		if (TextUtils.isEmpty(obj.localPath)) {
			YottaStorageService storage = new YottaStorageService(mContext);
			// Items with no local copy are fetched through a pre-signed URL for their storage
			// path.
			Uri uri = Uri.parse(storage.getPreSignedUrl(obj.awsPath).toString());

			Picasso.with(mContext)
					.load(uri.toString())
					.placeholder(R.drawable.ic_loading)
					.fit()
					.centerInside()
					.into(thumbnail);
		} else {
			File fileCheck = new File(obj.localPath);
			if (fileCheck.exists()) {
				// NO_CACHE makes Picasso skip its memory cache and read the file again, so a file
				// replaced at the same path shows its new content.
				Picasso.with(mContext)
						.load(fileCheck)
						.fit()
						.placeholder(R.drawable.ic_loading)
						.memoryPolicy(MemoryPolicy.NO_CACHE)
						.centerInside()
						.into(thumbnail);
			} else {
				// Cancelling stops an earlier request for this recycled view from filling it after
				// it was cleared.
				Picasso.with(mContext).cancelRequest(thumbnail);
				thumbnail.setImageDrawable(null);
			}
		}

	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Builds a small frame from a local video file on a background thread. It sets the frame only
	 * if the view's tag still holds the same Media object, compared by identity.
	 */
	private class ThumbnailExtractorTask extends AsyncTask<Void, Void, Bitmap> {
		private Media media;
		private ImageView thumb;

		ThumbnailExtractorTask(Media media, ImageView thumb) {
			this.media = media;
			this.thumb = thumb;
		}

		@Override
		protected Bitmap doInBackground(Void... voids) {
			return ThumbnailUtils.createVideoThumbnail(media.localPath, MediaStore.Video.Thumbnails.MINI_KIND);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (thumb.getTag() == media) {
				thumb.setImageBitmap(bitmap);
			}
		}
	}


	private SetMediaNameFragment.SaveNameListener saveMediaName = new SetMediaNameFragment.SaveNameListener() {
		@Override
		public void onDialogPositiveClick(String mediaName, int tag) {
			// The new name is written into the shared Media object at selectedPosition, so the
			// caller's list sees the change, and the inspection holding it is saved.
			Media media = list.get(selectedPosition);
			media.attachmentName = mediaName;
			Session.getCurrentQuestion().saveInspection();
			notifyDataSetChanged();
		}

		// Neutral and negative choices leave the name unchanged.
		@Override
		public void onDialogNeutralClick(String mediaName, int type) {

		}

		@Override
		public void onDialogNegativeClick(int type) {

		}
	};

	/**
	 * The dialog gets edit mode and the current name as arguments, and saveMediaName as its
	 * listener.
	 */
	private void showInspMediaRename(Media obj) {
		SetMediaNameFragment newFragment = new SetMediaNameFragment();
		Bundle arg = new Bundle();
		arg.putInt("MEDIA_MODE", YottaConstants.MEDIA_EDITMODE);
		arg.putString("MEDIA_NAME", obj.attachmentName);
		newFragment.setArguments(arg);
		newFragment.setSaveNameListener(saveMediaName);
		newFragment.show(this.activity.getFragmentManager(), "Dialog");
	}
}
