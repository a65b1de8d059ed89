/*
 * Unpacks the card package for a template preview and hands the resulting TemplateContext,
 * together with the preview model, to a listener. It then drops its references.
 */
package jp.quatenex.linecard.android.async;

import java.io.File;

import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.resources.ResourceConstants;
import jp.quatenex.linecard.android.resources.TemplatePreviewModel;
import jp.quatenex.linecard.android.template.TemplateContext;
import jp.quatenex.linecard.android.util.ResourceUtils;

public class ZipInflaterTask extends AsyncTask403<Void, Void, Boolean> {

	public interface OnCompleteZipInflateListener {
		public void onCompleteZipInflate(TemplateContext context, TemplatePreviewModel previewModel);
	}

	/**
	 * Set by doInBackground and read in onPostExecute; it stays null when the archive check fails.
	 */
	private TemplateContext mTemplateContext;
	private TemplatePreviewModel mPreviewInfo;
	private OnCompleteZipInflateListener mListener;

	public ZipInflaterTask(TemplatePreviewModel previewModel, OnCompleteZipInflateListener listener) {
		mPreviewInfo = previewModel;
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Relative to the external cache dir: the card resource path followed by the file name
		// derived from the preview model.
		String fileName = ResourceConstants.RESOURCE_PATH_CARD.getPath() + ResourceUtils.guessCardPackageFilename(mPreviewInfo);
        File zip = new File(CardApplication.getInstance().getExternalCacheDir(), fileName);

        // Only an existing archive is validated; when none is at that path, unzipping by category
        // and id is still attempted and the task reports true.
        if (zip.exists()) {
    		if (ResourceUtils.isZIPFileCorrect(zip)) {
    			mTemplateContext = ResourceUtils.unzipCardPackage(mPreviewInfo.getCategory(), mPreviewInfo.getId());
            	return true;
    		}

    		// A corrupt archive yields false and leaves mTemplateContext null.
    		return false;

        } else {
        	mTemplateContext = ResourceUtils.unzipCardPackage(mPreviewInfo.getCategory(), mPreviewInfo.getId());
        	return true;
        }
	}

	@Override
	protected synchronized void onPostExecute(Boolean result) {
		// The listener is called whatever the result, so after a failure it receives a null
		// context and must check for it.
		if (mListener != null) {
			mListener.onCompleteZipInflate(mTemplateContext, mPreviewInfo);
		}

		// Drops listener and models so they are not held after delivery.
		relaese();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Cancellation only drops the references; this method never calls the listener.
		relaese();
	}

	private void relaese() {
		mListener = null;
		mTemplateContext = null;
		mPreviewInfo = null;
	}

}
