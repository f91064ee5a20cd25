/*
 * RecyclerView adapter that shows Media items, each picture or icon cropped to a centred square.
 * Mode picks picture (0), video (1) or voice (2) loading, as in the grid version. A long press on
 * any row's container sets the shared showMultiSelect flag, which reveals checkboxes on every row.
 * While the flag is set, taps no longer reach the item click listener. Video thumbnails come from
 * background tasks, and the image view's tag holds the media so a late result for another item is
 * not drawn.
 */
package net.brilazo.yottaguard.templatewo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.templatewo.model.Media;

public class WorkOrderMediaAdapter extends RecyclerView.Adapter<WorkOrderMediaAdapter.ViewHolder> {
	private int mode;
	private Context mContext;
	private List<Media> mediaList;
	private OnItemClickListener mItemClickListener;
	/**
	 * Only the long-click listener changes this, and only to true, so once set it stays set for
	 * this adapter.
	 */
	private boolean showMultiSelect = false;
	// Long press switches the list into multi-select mode
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// The flag change refreshes every row, so checkboxes show at once.
			// Returning false lets the long press go on to normal handling.
			showMultiSelect = true;
			notifyDataSetChanged();
			return false;
		}
	};

	public WorkOrderMediaAdapter(Context con, List<Media> insPicture, int mode) {
		this.mContext = con;
		this.mediaList = insPicture;
		this.mode = mode;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wo_media_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Media media = mediaList.get(position);
		holder.placeName.setText(media.attachmentName);

		// Every row gets the same visibility; no per-item selection is kept here.
		holder.isDeleteReady.setVisibility(showMultiSelect ? View.VISIBLE : View.GONE);

		setDisplayImage(media, holder);
	}

	@Override
	public int getItemCount() {
		return mediaList.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		// Media holder
		public LinearLayout placeHolder;
		public TextView placeName;
		public LinearLayout placeNameHolder;
		public ImageView placeImage;
		public CheckBox isDeleteReady;

		public ViewHolder(View v) {
			super(v);
			placeHolder = ((LinearLayout) v.findViewById(R.id.mainHolder));
			placeName = ((TextView) v.findViewById(R.id.media_name));
			placeNameHolder = ((LinearLayout) v.findViewById(R.id.media_holder));
			placeImage = ((ImageView) v.findViewById(R.id.media_image));
			isDeleteReady = ((CheckBox) v.findViewById(R.id.is_delete_ready));

			// Listeners are attached once when the holder is created, not on each bind, so a
			// rebound row keeps them.
			placeHolder.setOnClickListener(this);
			placeHolder.setOnLongClickListener(longClickListener);
		}

		@Override
		public void onClick(View v) {
			if (!showMultiSelect) {
				if (mItemClickListener != null) {
					// The position is read at click time, so a holder rebound to another item
					// reports its current position; the whole item view is passed, not the
					// container that was tapped.
					mItemClickListener.onItemClick(this.itemView, this.getPosition());
				}
			}
		}
	}

	public static interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

	public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
		this.mItemClickListener = mItemClickListener;
	}

	private void setDisplayImage(Media media, ViewHolder holder) {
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
		Picasso.with(mContext).load(R.drawable.icn_voice_enable).fit().transform(new CropSquareTransformation()).into(holder.placeImage);
	}

	private void loadVideo(Media media, ViewHolder holder) {
		// The media goes on the tag before any branch, so a task started for an earlier media on
		// this holder fails its check and will not draw.
		holder.placeImage.setTag(media);
		if (TextUtils.isEmpty(media.localPath)) {
			// No local file: show the video icon
			Picasso.with(mContext).load(R.drawable.icn_video_enable).fit().transform(new CropSquareTransformation()).into(holder.placeImage);
		} else {
			File f = new File(media.localPath);
			// If the file is missing, the video icon is shown.
			if (f.exists()) {
				// Each bind starts a new task; a late task draws only if the holder still shows
				// the same media.
				new ThumbnailExtractorTask(media, holder).execute();
			} else {
				Picasso.with(mContext).load(R.drawable.icn_video_enable).fit().transform(new CropSquareTransformation()).into(holder.placeImage);
			}
		}
	}

	private void loadPicture(Media media, ViewHolder holder) {
		if (TextUtils.isEmpty(media.localPath)) {
			// From picasso load the uploaded image to view
			Picasso.with(mContext).load(media.uploadedAttachment).fit().placeholder(R.drawable.ic_loading).transform(new CropSquareTransformation())
							.into(holder.placeImage);
		} else {
			// Check and load the media's local file path
			File f = new File(media.localPath);
			if (f.exists()) {
				Picasso.with(mContext).load(f).fit().memoryPolicy(MemoryPolicy.NO_CACHE)
								.placeholder(R.drawable.ic_loading).transform(new CropSquareTransformation()).into(holder.placeImage);
			} else {
				// A missing local file shows only the loading drawable; no other request is made
				// for it.
				Picasso.with(mContext).load(R.drawable.ic_loading).fit().transform(new CropSquareTransformation()).into(holder.placeImage);
			}
		}
	}

	public class CropSquareTransformation implements Transformation {
		@Override
		public Bitmap transform(Bitmap source) {
			// Crops the centre square. Example: a 400x300 source gives size 300, x 50 and y 0, so
			// the columns from 50 to 349 are kept.
			int size = Math.min(source.getWidth(), source.getHeight());
			int x = (source.getWidth() - size) / 2;
			int y = (source.getHeight() - size) / 2;

			Bitmap result = Bitmap.createBitmap(source, x, y, size, size);
			// createBitmap can return the source itself when the crop covers it whole, as for a
			// square source; recycling it then would destroy the result.
			if (result != source) {
				source.recycle();
			}
			return result;
		}

		@Override
		public String key() {
			// Picasso uses this key in its cache key; the crop takes no parameters, so a constant
			// is enough.
			return "square()";
		}
	}

	//This is a special task part to extract video thumbnail and set the video thumbnail to view
	public class ThumbnailExtractorTask extends AsyncTask<Void, Void, Bitmap> {
		private Media media;
		private ViewHolder holder;

		public ThumbnailExtractorTask(Media insPhotoModel, ViewHolder holder) {
			this.media = insPhotoModel;
			this.holder = holder;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return ThumbnailUtils.createVideoThumbnail(media.localPath, MediaStore.Images.Thumbnails.MINI_KIND);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Compared by identity with the media tagged at the last bind of this holder.
			if (holder.placeImage.getTag() == media) {
				holder.placeImage.setImageBitmap(result);
			}
		}
	}
}
