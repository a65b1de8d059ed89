/*
 * Keeps the device exclusion list used for font loading up to date. The cached rule file is
 * applied first, a fresh copy is then downloaded, and the cache is read again once the task
 * completes, so FontLoader ends up with the newest set available.
 */
package jp.quatenex.linecard.android.async;

import java.util.HashSet;
import java.util.Set;

import jp.quatenex.linecard.android.resources.CardPackageDownloadStatusManager;
import jp.quatenex.linecard.android.resources.ResourceConstants;
import jp.quatenex.linecard.android.util.FontLoader;
import jp.quatenex.linecard.android.util.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FontInfoRequester extends AsyncTask403<Void, Void, Boolean> {

	private static final String EXCLUSION_RULE_FILE_NAME = "fontexclusion.nhn";

	@Override
	protected Boolean doInBackground(Void... params) {
		// Applies the copy already cached before the download starts, so an exclusion set is in
		// place even if the download fails.
		updateExclusionRule();

		int result = ResourceUtils.download(ResourceConstants.RESOURCE_PATH_JSON, EXCLUSION_RULE_FILE_NAME, null);

        // Only DOWNLOAD_OK counts as success; any other value reports false.
        if (CardPackageDownloadStatusManager.DOWNLOAD_OK != result) {
        	return false;
        }

        return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Rereads the cache whatever the result; after a failed download this simply reapplies the
		// earlier rules.
		updateExclusionRule();
	}

	private void updateExclusionRule() {
		Set<String> deviceSet = new HashSet<String>();

		try {
			String exclusionRuleJSON = ResourceUtils.getCachedCardResourceAsString(ResourceConstants.RESOURCE_PATH_JSON, EXCLUSION_RULE_FILE_NAME);
			// The file must be a JSON object whose "devices" key holds an array of strings, e.g.
			// {"devices":["A","B","A"]} gives the set {A, B} because duplicates collapse.
			JSONArray exclusionList = new JSONObject(exclusionRuleJSON).getJSONArray("devices");

			int limit = exclusionList.length();
			for (int i = 0; i < limit; i++) {
				String device = exclusionList.getString(i);
				deviceSet.add(device);
			}
		} catch (JSONException e) {
			// On malformed JSON the entries added so far, possibly none, are still handed to
			// FontLoader below.
			e.printStackTrace();
		}

		FontLoader.getInstance().setExclusionRuleset(deviceSet);
	}
}
