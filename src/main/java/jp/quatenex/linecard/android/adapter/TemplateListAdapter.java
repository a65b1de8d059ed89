/*
 * Supplies a grid of template previews, showing for each cell whether its preview image and card
 * package are cached, being downloaded or newly arrived. Binding a cell starts a preview download
 * through PreviewImageDownloader when the cached preview is missing or its version differs from
 * the item's. The cell shows whatever bitmap is already cached, or a placeholder, at once, and
 * onDownloadFinished swaps in the fresh image later. Each image view is tagged with its model, so
 * the callback can tell whether a recycled cell still shows the same item. The cancel button in
 * each cell passes the cancel to CardPackageDownloadStatusManager and redraws the grid.
 */
package jp.quatenex.linecard.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.net.PreviewImageDownloader;
import jp.quatenex.linecard.android.resources.CardPackageDownloadStatusManager;
import jp.quatenex.linecard.android.resources.ResourceConstants;
import jp.quatenex.linecard.android.resources.TemplatePreviewModel;
import jp.quatenex.linecard.android.util.Logger;
import jp.quatenex.linecard.android.util.ResourceUtils;
import jp.quatenex.linecard.android.util.ViewUtils;

public class TemplateListAdapter extends BaseAdapter implements
		PreviewImageDownloader.EventListener {

	private LayoutInflater layoutInflater = (LayoutInflater) CardApplication
			.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	// -------------------------------------------------------
	// externals
	// -------------------------------------------------------

	private List<TemplatePreviewModel> items = new ArrayList<TemplatePreviewModel>();

	/**
	 * Every cell ever inflated, kept only so free() can unbind them.
	 */
	private List<View> inflatedViews = new ArrayList<View>();

	/**
	 * Maps a slot number to the model last bound into it; getView fills it and isDisplaying
	 * searches it.
	 */
	private SparseArray<TemplatePreviewModel> displayingItem = new SparseArray<TemplatePreviewModel>();

	/**
	 * One downloader serves all cells; the constructor registers this adapter as its listener.
	 */
	private PreviewImageDownloader imageDownloader = new PreviewImageDownloader();

	public TemplateListAdapter() {
		super();
		// Without this registration, finished downloads would never reach onDownloadFinished.
		imageDownloader.setListener(this);
	}

	// -------------------------------------------------------
	// overrides
	// -------------------------------------------------------

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public TemplatePreviewModel getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * This and the next two checks look up by position, so the position must lie within the
	 * current items list.
	 */
	public boolean isPreviewAvailable(int position) {
		TemplatePreviewModel item = items.get(position);
		return ResourceUtils.isPreviewImageCached(item);
	}

	public boolean isCardPackageAvailable(int position) {
		TemplatePreviewModel item = items.get(position);
		return ResourceUtils.isCardResourceCached(item);
	}

	public boolean isInDownload(int position) {
		TemplatePreviewModel item = items.get(position);
		return item.isDownloadInProgress();
	}

	/**
	 * Linear scan of every slot using the model's equals; returns false when no cell has been
	 * bound yet.
	 */
	public boolean isDisplaying(TemplatePreviewModel previewInfo) {
		int displayingItemSize = displayingItem.size();
		TemplatePreviewModel currentPreviewModel;
		for (int i = 0; i < displayingItemSize; i++) {
			int key = displayingItem.keyAt(i);
			currentPreviewModel = displayingItem.get(key);
			if (currentPreviewModel.equals(previewInfo)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View gridItem = convertView;
		PreviewItemViewHolder holder = null;
		TemplatePreviewModel item = items.get(position);
		if (gridItem == null) {
			gridItem = layoutInflater.inflate(R.layout.item_template_preview,
					null);
			holder = new PreviewItemViewHolder(gridItem);
			holder.setAdapter(this);
			gridItem.setTag(holder);
			inflatedViews.add(gridItem);
			// A freshly inflated cell takes the slot keyed by its own position.
			displayingItem.put(position, items.get(position));

		} else {
			holder = (PreviewItemViewHolder) gridItem.getTag();
			if (position == 0) {
				displayingItem.put(0, items.get(position));
			} else {
				// A recycled cell reuses an existing slot: position modulo the slot count, so with
				// 6 slots position 8 overwrites slot 2 and the map does not grow here.
				displayingItem.put(position % displayingItem.size(),
						items.get(position));
			}

		}

		// Set before any download starts, so onDownloadFinished can compare this tag with the
		// finished model and skip cells recycled for another item in the meantime.
		holder.getImageView().setTag(item);
		holder.getDownloadCancelImageView().setTag(position);
		// A download starts when the cached preview version differs from the item's version, or
		// when no preview is cached at all.
		if (ResourceUtils.getCachedPreviewImageVersion(item) != item
				.getVersion() || !ResourceUtils.isPreviewImageCached(item)) {
			imageDownloader.download(item, holder.getImageView());
		}

		// The cached file is shown immediately even while a newer version is being fetched; the
		// callback replaces it later.
		Bitmap bm = ResourceUtils.getCachedCardResourceAsBitmap(
				ResourceConstants.RESOURCE_PATH_IMAGE,
				ResourceUtils.guessPreviewImageFilename(item));

		if (bm != null) {
			Logger.d("Using preview image of " + item + " in cache");
			// ----------------------------------------
			// If the image has already cached, load it
			// ----------------------------------------
			holder.getImageView().setImageBitmap(bm);
		} else {
			holder.getImageView().setImageResource(R.drawable.noimg_android);
		}

		// ----------------------------------------
		// Check download status
		// ----------------------------------------
		if (item.isDownloadInProgress()) {
			// While a package download runs, the progress layer, bar and mask are shown and the
			// downloadable indicator is hidden. The bar's maximum of 100 is set in the holder
			// constructor, so a progress of 40 fills 40 percent.
			holder.getPreviewDownloadProgressLayer().setVisibility(
					View.VISIBLE);
			holder.getTemplateDownloadableIndicator()
					.setVisibility(View.GONE);
			holder.getProgressBar().setVisibility(View.VISIBLE);
			holder.getPackageDownloadMaskView().setVisibility(View.VISIBLE);
			holder.getProgressBar().setProgress(item.getDownloadProgress());
		} else {
			holder.getProgressBar().setVisibility(View.GONE);
			holder.getPackageDownloadMaskView().setVisibility(View.GONE);
			holder.getPreviewDownloadProgressLayer().setVisibility(View.GONE);
			// The downloadable indicator stays visible unless the cached package version equals
			// the item's version and the package resource is cached; a cached version 2 against
			// item version 3 shows it.
			if (ResourceUtils.getCachedCardPackageVersion(item) != item
					.getVersion()) {
				holder.getTemplateDownloadableIndicator().setVisibility(
						View.VISIBLE);
			} else {
				if (ResourceUtils.isCardResourceCached(item)) {
					holder.getTemplateDownloadableIndicator().setVisibility(
							View.GONE);
				} else {
					holder.getTemplateDownloadableIndicator().setVisibility(
							View.VISIBLE);
				}

			}
			// The newly-arrived indicator is updated only in this branch, not while a download
			// runs.
			if (item.isNewlyArrived()) {
				holder.getNewlyArrivedIndicator().setVisibility(View.VISIBLE);
			} else {
				holder.getNewlyArrivedIndicator().setVisibility(View.GONE);
			}
		}

		return gridItem;
	}

	// -------------------------------------------------------
	// methods
	// -------------------------------------------------------

	public List<TemplatePreviewModel> getItems() {
		// Returns the live list, so changes made through it act on the adapter directly.
		return items;
	}

	public void add(TemplatePreviewModel item) {
		// None of the mutators call notifyDataSetChanged, so the grid redraws only when the caller
		// notifies.
		this.items.add(item);
	}

	public void clear() {
		this.items.clear();
	}

	public void setItems(List<TemplatePreviewModel> items) {
		// Keeps the caller's list itself, so later changes to that list show up here.
		this.items = items;
	}

	public void free() {
		for (View view : inflatedViews) {
			ViewUtils.unbindReferences(view);
		}
		// After this, inflating a new cell would dereference the null inflater, so call it only
		// once the adapter is no longer shown.
		layoutInflater = null;
	}

	// -------------------------------------------------------
	// implementation - EventListener
	// -------------------------------------------------------

	@Override
	public void onDownloadFinished(boolean result, ImageView imageView,
			TemplatePreviewModel previewInfo) {
		// Records the preview version in the cache bookkeeping, which the version check in getView
		// reads on later binds.
		ResourceUtils.setCachedPreviewImageVersion(previewInfo);
		// The tag comparison drops the update when the cell has been recycled for another item
		// since the download began. The bitmap is read again from the cache rather than passed in.
		if (imageView != null && imageView.getTag().equals(previewInfo)) {
			Bitmap bm = ResourceUtils.getCachedCardResourceAsBitmap(
					ResourceConstants.RESOURCE_PATH_IMAGE,
					ResourceUtils.guessPreviewImageFilename(previewInfo));
			if (bm != null) {
				imageView.setImageBitmap(bm);
			} else {
				imageView.setImageResource(R.drawable.noimg_android);
			}
			// Forces the image view to redraw with the new content.
			imageView.invalidate();
		}
	}

	// -------------------------------------------------------
	// inner classes
	// -------------------------------------------------------

	public static class PreviewItemViewHolder implements OnClickListener {

		private final View baseView;
		private final RelativeLayout previewDownloadProgressLayer;
		private final ImageView imageView;
		private final ImageView templateDownloadableIndicator;
		private final ImageView newlyArrivedIndicator;
		private final ImageView downloadCancelImageView;
		private final ProgressBar downloadProgressBar;
		private final ProgressBar previewDownloadProgressBar;
		private final View packageDownloadMaskView;

		/**
		 * Set by getView right after construction; onClick relies on it to redraw the grid.
		 */
		private TemplateListAdapter adapter;

		public PreviewItemViewHolder(View baseView) {
			super();
			this.baseView = baseView;
			this.previewDownloadProgressLayer = (RelativeLayout) ViewUtils
					.findViewById(baseView,
							R.id.previewDownloadProgressLayer);
			this.imageView = (ImageView) ViewUtils.findViewById(baseView,
					R.id.templatePreview);
			this.templateDownloadableIndicator = (ImageView) ViewUtils
					.findViewById(baseView,
							R.id.templateDownloadableIndicator);
			this.newlyArrivedIndicator = (ImageView) ViewUtils
					.findViewById(baseView, R.id.newlyArrivedIndicator);
			this.downloadCancelImageView = (ImageView) ViewUtils
					.findViewById(baseView, R.id.downloadCancelImageView);
			this.downloadProgressBar = (ProgressBar) ViewUtils
					.findViewById(baseView, R.id.downloadProgressBar);
			this.previewDownloadProgressBar = (ProgressBar) ViewUtils
					.findViewById(baseView,
							R.id.previewDownloadProgressBar);
			this.packageDownloadMaskView = ViewUtils.findViewById(
					baseView, R.id.packageDownloadMaskView);

			// Fixes the bar's scale so the model's download progress is read as a percentage.
			this.downloadProgressBar.setMax(100);
			// The holder itself handles clicks on the cancel image.
			this.downloadCancelImageView.setOnClickListener(this);
		}

		public ImageView getImageView() {
			return imageView;
		}

		public ProgressBar getProgressBar() {
			return downloadProgressBar;
		}

		public ProgressBar getPreviewDownloadProgressBar() {
			return previewDownloadProgressBar;
		}

		public View getPackageDownloadMaskView() {
			return packageDownloadMaskView;
		}

		public View getBaseView() {
			return baseView;
		}

		public ImageView getTemplateDownloadableIndicator() {
			return templateDownloadableIndicator;
		}

		public ImageView getNewlyArrivedIndicator() {
			return newlyArrivedIndicator;
		}

		public RelativeLayout getPreviewDownloadProgressLayer() {
			return previewDownloadProgressLayer;
		}

		public ImageView getDownloadCancelImageView() {
			return downloadCancelImageView;
		}

		@Override
		public void onClick(View view) {
			// Walks two parents up from the cancel image to the cell root, whose tag holds the
			// holder. This relies on the layout nesting the cancel image inside a RelativeLayout
			// that is inside a RelativeLayout root; the casts fail otherwise.
			RelativeLayout downloadView = (RelativeLayout) view.getParent();
			RelativeLayout previewItemView = (RelativeLayout) downloadView
					.getParent();
			PreviewItemViewHolder holder = (PreviewItemViewHolder) previewItemView
					.getTag();
			// The model comes from the image view's tag set in getView, so the cancel targets the
			// item the cell currently shows.
			TemplatePreviewModel previewItem = (TemplatePreviewModel) holder
					.getImageView().getTag();
			CardPackageDownloadStatusManager downloadManager = CardPackageDownloadStatusManager
					.getInstance();
			downloadManager.cancel(previewItem);
			// Redraws every cell, so the progress views follow the state after the cancel.
			holder.getAdapter().notifyDataSetChanged();
		}

		public TemplateListAdapter getAdapter() {
			return adapter;
		}

		public void setAdapter(TemplateListAdapter adapter) {
			this.adapter = adapter;
		}

	}

}
