/*
 * Builds the category list from the cached card-categories JSON, whose keys and displayNames
 * arrays are paired by index, after a synthetic "all" entry placed first.
 */
package jp.quatenex.linecard.android.resources;

import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListParser extends AbstractResourceListParser<CategoryListModel>
{
    private static final String KEY_KEYS = "keys";
    private static final String KEY_DISPLAY_NAMES = "displayNames";
    private static final int DEFAULT_VERSION = 1;

    @Override
    public CategoryListModel parse()
    {
        CategoryListModel list = new CategoryListModel();
        String categoryList = getListJSONString();
        // The version is fixed at 1, not read from the JSON.
        list.setVersion(DEFAULT_VERSION);
        // Add dummy "ALL CARDS" category
        list.getCategoryList().add(new CategoryModel(
            "all", CardApplication.getInstance().getString(R.string.all_cards)));
        try
        {
            JSONObject categoryObj = new JSONObject(categoryList);
            JSONArray keyArray = categoryObj.getJSONArray(KEY_KEYS);
            JSONArray nameArray = categoryObj.getJSONArray(KEY_DISPLAY_NAMES);
            // Iterates over keys; optString yields an empty description when displayNames is
            // shorter than keys.
            for (int i = 0, limit = keyArray.length(); i < limit; i++)
            {
                CategoryModel category = new CategoryModel();
                category.setCategory(keyArray.optString(i));
                category.setDescription(nameArray.optString(i));
                list.getCategoryList().add(category);
            }
        }
        catch (JSONException e)
        {
            // On a parse failure, the list keeps the "all" entry plus any categories added before
            // the failure.
            e.printStackTrace();
        }

        return list;
    }

    @Override
    protected String getListFileName() { return "card-categories"; }

}
