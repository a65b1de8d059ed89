package jp.quatenex.linecard.android.resources;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.async.AsyncTask403;
import jp.quatenex.linecard.android.util.CollectionUtils;
import jp.quatenex.linecard.android.util.Logger;
import jp.quatenex.linecard.android.util.ResourceUtils;

/**
 * {@link AsyncTask403} for downloading both template list payload files.
 * The task is designed to run only once; {@link #getInstance()} creates a new
 * instance if the previous one has already finished.
 * 
 * Newly arrived templates are detected by comparing the template list before
 * and after the download, and their counts per category are stored in shared
 * preferences.
 */
public class TemplatePopulateTask extends AsyncTask403<TemplatePreviewModel,
                                                   Void,
                                                   Boolean> {
    
    /**
     * Key to record timestamp of last template download task
     * To be used for checking whether should invoke auto-
     * matic download
     */
    public static final String KEY_STRING_LAST_TEMPLATE_DOWNLOAD = "lastDownload";
    
    /**
     * Singleton instance of template download task
     */
    private static TemplatePopulateTask instance=null;
    /**
     * Static, so the status outlives any single instance; getInstance and every new instance read
     * it. It is separate from the task's own Status.
     */
    private static Status downloadStatus=null;
    private OnDownloadCompleteListener listener;
    
    /**
     * Returns the same instance while its run is pending or running, so all callers share one
     * download; a new instance is made only after onPostExecute has set the status to FINISHED.
     */
    public static TemplatePopulateTask getInstance(){
        if(instance==null || Status.FINISHED.equals(downloadStatus)){
            instance = new TemplatePopulateTask();
        }
        return instance;
    }
    
    /**
     * A new instance inherits the static status. Only null or FINISHED are reset to PENDING, so
     * the next doInBackground call may run.
     */
    private TemplatePopulateTask(){
        if(downloadStatus==null){
            downloadStatus = Status.PENDING;
        }
        else if(Status.FINISHED.equals(downloadStatus)){
            //Reset status if previous instance is finished
            downloadStatus=Status.PENDING;
        }
    }
    
    @Override
    protected Boolean doInBackground(TemplatePreviewModel... params) {
    	
    	// Stays null when execute() is called without an argument, and is passed as is to both
    	// download calls.
    	TemplatePreviewModel templatePreviewInfo = null;
    	if (params.length > 0) {
    		templatePreviewInfo = params[0];
    	}
    	
        boolean result=true;
        //Only run the download if this task has not run yet
        if(Status.PENDING.equals(downloadStatus)){
        	
            // Set before the first download, so any other doInBackground call made while this one
            // runs finds the status not PENDING and returns false.
            downloadStatus = Status.RUNNING;
            int status = ResourceUtils.download(ResourceConstants.RESOURCE_PATH_JSON,
                                                "card-categories.nhn",
                                                templatePreviewInfo);
            
            // Any status other than DOWNLOAD_OK counts as failure; the template list is then not
            // fetched and no new-arrival data is written.
            if(CardPackageDownloadStatusManager.DOWNLOAD_OK!=status) {
                result = false;
            }
            else{
                //Compare the locally stored template list with the downloaded one
                //to find how many new templates were added
                
                //Parse template list manifest from json
                CategoryModel dummyCategory = new CategoryModel();
                dummyCategory.setCategory("all");
                // The local list must be parsed here, before card-templates.nhn is downloaded
                // below. Parsed afterwards, it would already hold the new items and nothing would
                // count as new.
                TemplateListParser parser = new TemplateListParser(dummyCategory);
                
                //Store parsed templates from local storage to list
                List<TemplatePreviewModel> preDownloadList = parser.parse();
                
                //Now download raw, latest templates manifest
                status = ResourceUtils.download(ResourceConstants.RESOURCE_PATH_JSON,
                                                "card-templates.nhn",
                                                templatePreviewInfo);
                
                // Same failure rule as above. The categories file from the first download is not
                // rolled back.
                if(CardPackageDownloadStatusManager.DOWNLOAD_OK!=status) {
                    result = false;
                }
                else{
                    //If initial sync, save download time only, skip the compare task
                    if (preDownloadList.size() != 0) {
                        //Parse the freshly downloaded template list
                        List<TemplatePreviewModel> postDownloadList = new TemplateListParser(dummyCategory).parse();
                        
                        // timestamp shared by all newly arrived items
                        long currentTime=System.currentTimeMillis();
                        // Arrival timestamps and per-category counts go to "cpkgCache"; the last
                        // download time goes to "etagCache" in updateDownloadTime.
                        SharedPreferences prefs = CardApplication
                                .getInstance().getSharedPreferences(
                                        CardApplication.SHARED_PREF_CARD_PACKAGE_CACHE,
                                        Context.MODE_PRIVATE);
                        // All puts are collected here and written together by the single commit
                        // below.
                        SharedPreferences.Editor editor = prefs.edit();
                        //Using a map to record number of new content per category
                        HashMap<String,Integer> catNewCountMap = new HashMap<String,Integer>();
                        //Calculate new items and number of new items per category
                        Collection<TemplatePreviewModel>newArrivedList=findNewItemsList(postDownloadList,
                                                                               preDownloadList);
                        // Example: new items in categories A, A and B give counts A=2 and B=1. All
                        // three get the same currentTime as their arrival timestamp.
                        for(TemplatePreviewModel item : newArrivedList){
                            Integer currentCatoryCount=catNewCountMap.get(
                                    item.getCategory());
                            if(currentCatoryCount==null)
                                    currentCatoryCount=0;
                            currentCatoryCount++;
                            catNewCountMap.put(item.getCategory(),
                                    currentCatoryCount);
                            //Record the arrival time stamp of each new item
                            String key=TemplateListParser.newlyArrivedTimestampCacheKey(
                                    item);
                            editor.putLong(key, currentTime);
                        }
                        //If contains new count
                        if (catNewCountMap.size() > 0) {
                            //Iterate through map and save new count attribute into shared
                            //preference
                            Iterator<String> itor = catNewCountMap.keySet().iterator();
                            while (itor.hasNext()) {
                                String catoryNew = itor.next();
                                // Example: category "A" is stored as "A_newCount". This replaces
                                // the stored count for categories with new items; other categories
                                // keep their previous value.
                                editor.putInt(catoryNew
                                        + "_newCount",
                                        catNewCountMap.get(catoryNew));
                            }
                        }
                        editor.commit();
                    }
                }
            }
        }
        else{
            // Also the result when this task has already run; onPostExecute then leaves the last
            // download time unchanged.
            result = false;
        }
        return result;
    }
    /**
     * Returns the items of the current list whose ids are not
     * contained in the old list.
     * @param currentlist
     * @param oldList
     * @return
     */
    private Collection<TemplatePreviewModel> findNewItemsList(List<TemplatePreviewModel> currentlist,
                List<TemplatePreviewModel> oldList){
        // New items are matched by id only, not by equals(), so a template whose version or other
        // fields changed does not count as new.
        Collection<String> currentIdList=templateListToIdList(currentlist);
        Collection<String>oldIdList=templateListToIdList(oldList);
        Collection<String> newArrivedItemIdList=CollectionUtils.subtract(currentIdList,
                                                                     oldIdList);
        //Generating new item list by ids
        return idListToTemplateList(newArrivedItemIdList,currentlist);
        
    }
    
    /**
     * Keeps the order of the list, including duplicate ids.
     */
    private List<String> templateListToIdList(List<TemplatePreviewModel> sourceList){
        List<String> idList= new ArrayList<String>();
        for(TemplatePreviewModel templateItem :sourceList){
            idList.add(templateItem.getId());
        }
        return idList;
    }
    
    /**
     * For each id, returns the last item in listContainsId with that id, or null if none matches.
     * The ids here come from currentlist, so each one has a match. Each id scans the whole list.
     */
    private List<TemplatePreviewModel> idListToTemplateList(Collection<String> sourceList,Collection<TemplatePreviewModel>listContainsId){
        List<TemplatePreviewModel> templateList = new ArrayList<TemplatePreviewModel>();
        for(String s : sourceList){
            // matching id against source list for templateItem
            TemplatePreviewModel retainedTemplateItem = null;
            for(TemplatePreviewModel item : listContainsId ){
                if(item.getId().equals(s)){
                    retainedTemplateItem = item;
                }
            }
            templateList.add(retainedTemplateItem);
        }
        return templateList;
    }

    /**
     * The listener is called before the status becomes FINISHED, so getInstance() called inside
     * the callback still returns this instance. The listener is cleared afterwards, so it is
     * notified once at most.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if(listener!=null){
            listener.onDownloadComplete(this);
        }
        //Mark download as completed to avoid reuse
        downloadStatus=Status.FINISHED;
        //Drop the listener
        setOnDownloadCompleteListener(null);
        
        // Only a successful download updates the download time
        if (result) {
            updateDownloadTime();
        }
        
    }
    
    /**
     * Stores the time in milliseconds since the epoch under KEY_STRING_LAST_TEMPLATE_DOWNLOAD in
     * "etagCache".
     */
    private void updateDownloadTime() {
        // compute timestamp and update
        SharedPreferences prefs = CardApplication.getInstance()
                .getSharedPreferences(
                        CardApplication.SHARED_PREF_GENERAL_CACHE,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_STRING_LAST_TEMPLATE_DOWNLOAD, System.currentTimeMillis());
        editor.commit();
        Logger.d("Template list downloaded time updated to: "+new Date());
    }

    public void setOnDownloadCompleteListener(OnDownloadCompleteListener listener){
        this.listener=listener;
    }
    
    /**
     * Called on completion whether or not the download succeeded.
     */
    public interface OnDownloadCompleteListener{
        void onDownloadComplete(TemplatePopulateTask self);
    }

}
