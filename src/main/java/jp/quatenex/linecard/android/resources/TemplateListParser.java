/*
 * Parses the cached card-templates JSON into preview models for one category, or for every listed
 * category when the key is "all". The JSON maps category keys to arrays of template rows, and each
 * row becomes a TemplatePreviewModel. A row with a sixth element is filtered through
 * VerifiersIntegrator. Each model is flagged as newly arrived from timestamps stored in the
 * card-package SharedPreferences. Results are deduplicated by template id, keeping the first
 * occurrence.
 */
package jp.quatenex.linecard.android.resources;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.util.Logger;
import jp.quatenex.linecard.android.verifier.VerifiersIntegrator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateListParser extends AbstractResourceListParser<List<TemplatePreviewModel>>
{
    /**
     * Selects which JSON key is read; the key "all" triggers a pass over every category from
     * CategoryListParser.
     */
    private final CategoryModel category;

    public TemplateListParser(CategoryModel category)
    {
        this.category = category;
    }

    /**
     * Passes an empty locale script name, so every model gets an empty string there. JSON errors
     * leave an empty or partial list. A non-numeric expiry or capacity throws
     * NumberFormatException, which neither catch handles, so it propagates out of parse().
     */
    @Override
    public List<TemplatePreviewModel> parse()
    {
        List<TemplatePreviewModel> list = new ArrayList<TemplatePreviewModel>();
        String templateList = getListJSONString();
        try
        {
            list.addAll(parseTemplates("", templateList));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return list;
    }

    private List<TemplatePreviewModel> parseTemplates(String localeScriptName, String templateList)
            throws JSONException
    {
        List<TemplatePreviewModel> list = new ArrayList<TemplatePreviewModel>();
        // Null or empty input returns an empty list without reading the category file.
        if (templateList != null && !"".equals(templateList))
        {
            try
            {
                JSONObject templateObj = new JSONObject(templateList);
                if (category.getCategory().equals("all"))
                {
                    Logger.d("Parsing ALL templates");
                    // Reads the cached category file, so the "all" view covers only the categories
                    // listed there. A key with no matching JSON array adds nothing, because
                    // optJSONArray returns null and parsePreviewItems returns an empty list.
                    CategoryListParser categoryListParser = new CategoryListParser();
                    CategoryListModel categoryListModel = categoryListParser.parse();
                    List<String> keyList = new ArrayList<String>();
                    for (CategoryModel category : categoryListModel.getCategoryList())
                    {
                        if (!category.getCategory().equals("all"))
                        {
                            keyList.add(category.getCategory());
                        }
                    }

                    for (String categoryKey : keyList)
                    {
                        if (categoryKey.equals(TemplatePreviewModel.FIELD_DISCRIPTOR_NAME))
                        {
                            // The "$data" category is skipped
                            continue;
                        }
                        JSONArray optJSONArray = templateObj.optJSONArray(categoryKey);
                        list.addAll(parsePreviewItems(localeScriptName, categoryKey, optJSONArray));
                    }
                }
                else
                {
                    Logger.d("Parsing " + category.getCategory() + "(" + category.getDescription() + ") templates");
                    // A category missing from the JSON likewise yields an empty list.
                    JSONArray optJSONArray = templateObj.optJSONArray(category.getCategory());
                    list.addAll(parsePreviewItems(localeScriptName, category.getCategory(), optJSONArray));
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // Deduplicates after all categories are merged, so a template listed under several
            // keys keeps the category of the first key in category-list order.
            list = removeDuplicatedItems(list);
        }
        return list;
    }

    private List<TemplatePreviewModel> parsePreviewItems(String localeScriptName, String categoryKey, JSONArray previewArray)
        throws JSONException
    {
        List<TemplatePreviewModel> list = new ArrayList<TemplatePreviewModel>();
        if (previewArray != null && previewArray.length() != 0)
        {
            // The time and the preference snapshot are taken once, so every row is judged against
            // the same moment and the same stored timestamps.
            long currentTimestamp = System.currentTimeMillis();
            SharedPreferences prefPkgCache = CardApplication.getInstance().getSharedPreferences(
                CardApplication.SHARED_PREF_CARD_PACKAGE_CACHE, Context.MODE_PRIVATE);
            Map<String, ?> newInLocalEntries = prefPkgCache.getAll();
            for (int i = 0, limit = previewArray.length(); i < limit; i++)
            {
                // Rows that are not arrays are skipped. Row layout: 0 id, 1 preview extension, 2
                // expiry and 3 capacity as numeric strings, 4 version, and optional 5 verifier
                // data.
                JSONArray templateArray = previewArray.optJSONArray(i);
                if (templateArray != null)
                {
                    // A row longer than five elements carries verifier data at index 5 and is
                    // dropped when verify returns false; shorter rows are kept without any check.
                    if (templateArray.length() > 5)
                    {
                        if (VerifiersIntegrator.getVerifiersIntegratorSingleton().verify(templateArray.optJSONArray(5)))
                        {
                            TemplatePreviewModel templatePreviewModel = new TemplatePreviewModel();
                            templatePreviewModel.setLocaleScriptName(localeScriptName);
                            templatePreviewModel.setCategory(categoryKey);
                            templatePreviewModel.setId(templateArray.optString(0));
                            templatePreviewModel.setPreviewExtension(templateArray.optString(1));
                            templatePreviewModel.setExpires(Long.parseLong(templateArray.optString(2)));
                            templatePreviewModel.setCapacity(Long.parseLong(templateArray.optString(3)));
                            templatePreviewModel.setVersion(templateArray.optInt(4));
                            
                            String cacheKeyOfTimestamp = newlyArrivedTimestampCacheKey(templatePreviewModel);
                            // The stored value is cast to Long; a missing key leaves the model not
                            // flagged.
                            Long newlyArrivedTimestamp = (Long) newInLocalEntries.get(cacheKeyOfTimestamp);
                            
                            // Example: a timestamp stored three days ago gives 259,200,000 ms,
                            // below 1,209,600,000, so the flag is set; at exactly two weeks the
                            // comparison fails and it is not set.
                            if (newlyArrivedTimestamp != null &&
                                (currentTimestamp - newlyArrivedTimestamp) < newlyArrivedTimestampExpiryDate())
                            {
                                templatePreviewModel.setNewlyArrived(true);
                            }
                            
                            list.add(templatePreviewModel);
                        }
                    }
                    else
                    {
                        TemplatePreviewModel templatePreviewModel = new TemplatePreviewModel();
                        templatePreviewModel.setLocaleScriptName(localeScriptName);
                        templatePreviewModel.setCategory(categoryKey);
                        templatePreviewModel.setId(templateArray.optString(0));
                        templatePreviewModel.setPreviewExtension(templateArray.optString(1));
                        // For a row of fewer than three elements, optString returns "" here and
                        // Long.parseLong throws.
                        templatePreviewModel.setExpires(Long.parseLong(templateArray.optString(2)));
                        templatePreviewModel.setCapacity(Long.parseLong(templateArray.optString(3)));
                        templatePreviewModel.setVersion(templateArray.optInt(4));

                        String cacheKeyOfTimestamp = newlyArrivedTimestampCacheKey(templatePreviewModel);
                        Long newlyArrivedTimestamp = (Long) newInLocalEntries.get(cacheKeyOfTimestamp);

                        if (newlyArrivedTimestamp != null &&
                            (currentTimestamp - newlyArrivedTimestamp) < newlyArrivedTimestampExpiryDate())
                        {
                            templatePreviewModel.setNewlyArrived(true);
                        }

                        list.add(templatePreviewModel);
                    }
                }
            }
        }
        return list;

    }

    /**
     * Keeps the first model for each id using a nested scan, preserving the original order; the
     * cost is quadratic in the list size.
     */
    private List<TemplatePreviewModel> removeDuplicatedItems(List<TemplatePreviewModel> previewList)
    {
        List<TemplatePreviewModel> newPreviewList = new ArrayList<TemplatePreviewModel>();
        for (TemplatePreviewModel previewModel : previewList)
        {
            boolean sameIdExist = false;
            for (TemplatePreviewModel newlyCreatedList : newPreviewList)
            {
                if (previewModel.getId().equals(newlyCreatedList.getId()))
                {
                    sameIdExist = true;
                    break;
                }
            }
            if (!sameIdExist)
            {
                newPreviewList.add(previewModel);
            }
        }
        return newPreviewList;

    }

    @Override
    protected String getListFileName()
    {
        return "card-templates";
    }
    
    public static long newlyArrivedTimestampExpiryDate()
    {
        // Evaluates to 1,209,600,000 ms.
        return (long) 2 * 7 * 24 * 60 * 60 * 1000; // 2 weeks
    }

    
    /**
     * Key format is category, ".", id, ".time-", then the LanguageCode constant name for the
     * current default locale, for example cat.42.time-JAPANESE. A locale change therefore reads
     * and writes different keys.
     */
    public static String newlyArrivedTimestampCacheKey(TemplatePreviewModel model)
    {
        return model.getCategory() + "." + model.getId() + ".time-" + 
            LanguageCode.fromLocale(Locale.getDefault());
    }
}
