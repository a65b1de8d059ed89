/*
 * Pairs a template's JSON manifest with its bitmaps, keyed by the file names that manifest uses.
 * JSONTemplateParser reads the JSON, and TemplateInflater looks up layout backgrounds and default
 * images by name here.
 */
package jp.quatenex.linecard.android.template;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Context class contains template manifest and a map of its bitmaps keyed by
 * file name.
 */
public class TemplateContext {
    private String templateJSON = "";
    private Map<String, Bitmap> bitmapMap = new HashMap<String, Bitmap>();
    
    public void addBitmap(String filename, Bitmap bitmap) {
        bitmapMap.put(filename, bitmap);
    }
    
    /**
     * Returns null for a name with no entry; newImageView checks for null, while newRelativeLayout
     * passes the result straight into a BitmapDrawable.
     */
    public Bitmap getBitmap(String filename) {
        return bitmapMap.get(filename);
    }
    
    public String getTemplateJSON() {
        return templateJSON;
    }
    public void setTemplateJSON(String templateJSON) {
        this.templateJSON = templateJSON;
    }
    public Map<String, Bitmap> getBitmapMap() {
        return bitmapMap;
    }
    public void setBitmapMap(Map<String, Bitmap> bitmapMap) {
        this.bitmapMap = bitmapMap;
    }
    
    @Override
    public String toString(){
        StringBuffer buf = new StringBuffer("");
        buf.append("TEMPLATE MANIFEST: ").append("\n");
        buf.append(templateJSON).append("\n");
        buf.append("BITMAP ENTRIES: ").append("\n");
        for(Map.Entry<String, Bitmap> entry : bitmapMap.entrySet()){
            buf.append("FILENAME ").append(entry.getKey())
            .append(", RESOLUTION: ").append(entry.getValue().getWidth())
            .append("x").append(entry.getValue().getHeight()).append("\n");
        }
        return buf.toString();
    }

    /**
     * Empty only when both parts are unset: a context with JSON but no bitmaps, or bitmaps but an
     * empty JSON string, is not empty.
     */
    public boolean isEmpty() {
        return "".equals(templateJSON) && bitmapMap.size() == 0;
    }
}
