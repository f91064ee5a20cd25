/*
 * Binds a list of Media items into grid cells, drawing each cell's image by the adapter-wide mode:
 * 0 loads pictures through Picasso, 1 extracts video thumbnails on a background task, and 2 shows
 * a fixed voice icon. getView inflates or reuses a cell, builds a fresh ViewHolder and passes it
 * to onBindViewHolder, which sets the name, the checkbox visibility and the image. A long press on
 * the name of a locally stored item stores its position in selectedPosition and opens a rename
 * dialog. The dialog's positive callback writes the new name into that list entry, refreshes the
 * grid and saves the current work order. Selection is a position-keyed map that callers fill and
 * clear.
 */
package net.brilazo.yottaguard.templatewo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.YottaApplication;
import net.brilazo.yottaguard.adapter.YottaBaseAdapter;
import net.brilazo.yottaguard.inspection.fragments.SetMediaNameFragment;
import net.brilazo.yottaguard.templatewo.activities.WoMediaActivity;
import net.brilazo.yottaguard.templatewo.controller.WOController;
import net.brilazo.yottaguard.templatewo.model.Media;
import net.brilazo.yottaguard.utils.YottaConstants;

public class WorkOrderGridMediaAdapter extends YottaBaseAdapter {
	private int mode;
	private Context mContext;
	private List<Media> mediaList;
	/**
	 * Keyed by list position; the value is the Media that was at that position when it was
	 * selected.
	 */
	private HashMap<Integer, Media> mSelection = new HashMap<Integer, Media>();
	private OnItemClickListener mItemClickListener;
	private LayoutInflater inflater;

	/**
	 * The list reference is kept, not copied, so the caller's later changes to it show after the
	 * next notifyDataSetChanged. A mode other than 0, 1 or 2 makes setDisplayImage set no image.
	 */
	public WorkOrderGridMediaAdapter(Context con, List<Media> mediaList, int mode) {
		super(con);
		this.mContext = con;
		this.mediaList = mediaList;
		this.mode = mode;
		this.inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mediaList.size();
	}

	@Override
	public Media getItem(int pos) {
		return mediaList.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View v, ViewGroup par) {
		if (v == null) {
			v = inflater.inflate(R.layout.wo_media_item, par, false);
		}
		// A new holder is built on every call, even for a reused cell, so the view lookups run
		// each time.
		ViewHolder holder = new ViewHolder(v);
		onBindViewHolder(holder, pos);
		v.setTag(holder);
		return v;
	}

	public List<Media> getList() {
		return mediaList;
	}

	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wo_media_item, parent, false);
		return new ViewHolder(view);
	}

	public void onBindViewHolder(ViewHolder holder, final int position) {
		final Media media = mediaList.get(position);
		holder.placeName.setText(media.attachmentName);
		// The position travels on the name view so the long-click listener can read it back when
		// the press happens.
		holder.placeName.setTag(position);

		// Only locally stored media can be renamed
		if (media.localPath != null) {
			holder.placeName.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// selectedPosition is one shared field, so the latest long press decides which
					// entry the dialog's positive callback renames.
					selectedPosition = (int) v.getTag();
					showInspMediaRename(media);
					return true;
				}
			});
		} else {
			holder.placeName.setOnLongClickListener(null);
		}

		// Reused cells are reset here too, so a cell shows its checkbox only when its own position
		// counts as checked.
		holder.isDeleteReady.setVisibility(isPositionChecked(position) ? View.VISIBLE : View.GONE);

		setDisplayImage(media, holder);
	}

	public static interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

	public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
		this.mItemClickListener = mItemClickListener;
	}

	private void setDisplayImage(Media media, ViewHolder holder) {
		// Any other mode sets nothing, and a reused cell keeps whatever image it already had.
		switch (mode) {
			case 0:
				// Load picture here
				loadPicture(media, holder);
				break;
			case 1:
				// Load video here
				loadVideo(media, holder);
				break;
			case 2:
				// Load voice here
				loadVoice(media, holder);
				break;
		}
	}

	private void loadVoice(Media media, ViewHolder holder) {
		// The media is not read; every voice item gets the same icon.
		Picasso.with(mContext).load(R.drawable.icn_voice_enable).fit().centerInside().into(holder.placeImage);
	}

	private void loadVideo(Media media, ViewHolder holder) {
		// Clearing the tag first means any thumbnail task started for this view earlier no longer
		// matches it and will not draw.
		holder.placeImage.setTag(null);
		if (TextUtils.isEmpty(media.localPath)) {
			// No local file: show the play icon
			Picasso.with(mContext).load(R.drawable.icn_play_video).fit().centerInside().into(holder.placeImage);
		} else {
			File f = new File(media.localPath);
			// If the local path is set but the file is missing, the image is cleared.
			if (f.exists()) {
				// Each bind starts a new task; the image view keeps the latest one, so a late
				// task does not draw over a different item.
				Picasso.with(mContext).cancelRequest(holder.placeImage);
				ThumbnailExtractorTask task = new ThumbnailExtractorTask(media, holder);
				// The tag is set before execute so that onPostExecute, which runs later on the
				// main thread, finds this task as the tag and draws.
				holder.placeImage.setTag(task);
				task.execute();
			} else {
				Picasso.with(mContext).cancelRequest(holder.placeImage);
				holder.placeImage.setImageDrawable(null);
			}
		}
	}

	private void loadPicture(Media media, ViewHolder holder) {
		if (TextUtils.isEmpty(media.localPath)) {
			// From picasso load the uploaded image to view
			Picasso.with(mContext).load(media.uploadedAttachment).fit().placeholder(R.drawable.ic_loading).centerInside().into(holder.placeImage);
		} else {
			// Check and load the media's local file path
			File f = new File(media.localPath);
			if (f.exists()) {
				// NO_CACHE stops Picasso reading from or writing to its memory cache, so a file
				// rewritten at the same path shows its new contents.
				Picasso.with(mContext).load(f).fit().memoryPolicy(MemoryPolicy.NO_CACHE)
								.placeholder(R.drawable.ic_loading).centerInside().into(holder.placeImage);
			} else {
				// Cancelling first keeps a request still in flight for this view from filling it
				// after it is cleared.
				Picasso.with(mContext).cancelRequest(holder.placeImage);
				holder.placeImage.setImageDrawable(null);
			}
		}
	}

	// This is a special task part to extract video thumbnail and set the video
	// thumbnail to view
	public class ThumbnailExtractorTask extends AsyncTask<Void, Void, Bitmap> {
		private Media media;
		private ViewHolder holder;

		public ThumbnailExtractorTask(Media insPhotoModel, ViewHolder holder) {
			this.media = insPhotoModel;
			this.holder = holder;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Runs off the main thread; if no frame can be taken the result is null, and
			// onPostExecute then clears the image.
			return ThumbnailUtils.createVideoThumbnail(media.localPath, MediaStore.Images.Thumbnails.MINI_KIND);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Compared by identity: only the last task tagged on this view may set its bitmap.
			if (holder.placeImage.getTag() == this) {
				holder.placeImage.setImageBitmap(result);
			}
		}
	}

	public class ViewHolder {
		// Media holder
		public LinearLayout placeHolder;
		public TextView placeName;
		public LinearLayout placeNameHolder;
		public ImageView placeImage;
		public CheckBox isDeleteReady;

		/**
		 * The layout must hold these ids with these view types, or the casts fail.
		 */
		public ViewHolder(View v) {
			placeHolder = ((LinearLayout) v.findViewById(R.id.mainHolder));
			placeName = ((TextView) v.findViewById(R.id.media_name));
			placeNameHolder = ((LinearLayout) v.findViewById(R.id.media_holder));
			placeImage = ((ImageView) v.findViewById(R.id.media_image));
			isDeleteReady = ((CheckBox) v.findViewById(R.id.is_delete_ready));
		}
	}

	private int selectedPosition;
	private SetMediaNameFragment.SaveNameListener saveMediaName = new SetMediaNameFragment.SaveNameListener() {

		@Override
		public void onDialogPositiveClick(String mediaName, int textRemain) {
			// Uses the position stored at long press; the textRemain argument is not read.
			// notifyDataSetChanged re-binds so the cell shows the new name.
			mediaList.get(selectedPosition).attachmentName = mediaName;
			notifyDataSetChanged();
			// The item belongs to the current work order, which is kept in the local store.
			new WOController(mContext).saveWorkOrder(((YottaApplication) mContext.getApplicationContext()).getCurrentWO());
		}

		// Cancelling leaves both the list entry and the saved work order unchanged.
		@Override
		public void onDialogNegativeClick(int textRemain) {

		}

		// Also a no-op here; the typed name is dropped.
		@Override
		public void onDialogNeutralClick(String mediaName, int textRemain) {

		}
	};

	/**
	 * The dialog opens in edit mode with the current name. The context is cast to WoMediaActivity,
	 * so this adapter must be built with that activity or the cast throws.
	 */
	private void showInspMediaRename(Media inspPhotoModel) {
		// Start fragment with dialog
		SetMediaNameFragment mediaRename = new SetMediaNameFragment();
		Bundle mediaRenameData = new Bundle();
		mediaRenameData.putInt("MEDIA_MODE", YottaConstants.MEDIA_EDITMODE);
		mediaRenameData.putString("MEDIA_NAME", inspPhotoModel.attachmentName);
		mediaRename.setArguments(mediaRenameData);
		mediaRename.setSaveNameListener(saveMediaName);
		mediaRename.show(((WoMediaActivity) mContext).getFragmentManager(), "Dialog");
	}

	/**
	 * A new map replaces the old one rather than clearing it, so a map or key set returned earlier
	 * keeps its old entries.
	 */
	public void clearSelection() {
		mSelection = new HashMap<Integer, Media>();
		notifyDataSetChanged();
	}

	public HashMap<Integer, Media> getSelection() {
		return mSelection;
	}

	/**
	 * A second call for the same position replaces the Media stored there.
	 */
	public void setNewSelection(int position, Media media) {
		mSelection.put(position, media);
		notifyDataSetChanged();
	}

	/**
	 * A position counts as checked only if it is in the map and its Media has a non-empty local
	 * path. Example: position 2 mapped to a Media whose localPath is "" returns false, as does any
	 * unmapped position.
	 */
	public boolean isPositionChecked(int position) {
		Media media = mSelection.get(position);
		if (media != null) {
			return (media.localPath != null && media.localPath.length() > 0);
		}
		return false;
	}

	/**
	 * The key set is a live view of the current map, but it stops tracking after clearSelection
	 * swaps in a new map.
	 */
	public Set<Integer> getCurrentCheckedPosition() {
		return mSelection.keySet();
	}

	public void removeSelection(int position) {
		mSelection.remove(position);
		notifyDataSetChanged();
	}
}
