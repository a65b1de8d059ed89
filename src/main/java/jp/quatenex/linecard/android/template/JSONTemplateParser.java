package jp.quatenex.linecard.android.template;

import jp.quatenex.linecard.android.util.FontLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link TemplateParser} that parse JSON text and generate
 * a {@link TemplateModel}
 */
public class JSONTemplateParser implements TemplateParser {

    /**
     * The root view gets id 1; the parser never changes this value.
     */
    private static int FIRST_ID = 1;

    /**
     * The last id given, so views after a nested layout number on from its last child.
     */
    private int lastId;
    
    /* (non-Javadoc)
     * @see jp.quatenex.linecard.android.template.TemplateParser.parse(jp.quatenex.linecard.android.template.TemplateContext)
     */
    @Override
    public TemplateModel parse(TemplateContext context){
        String json = context.getTemplateJSON();
        TemplateModel model = null;
        
        // Any failure, such as a missing required key, bad JSON or an unknown enum name, is caught
        // and turned into a null model. Callers must check for null.
        try {
            JSONObject root = new JSONObject(json);

            // Process root attributes
            model = new TemplateModel();
            // type, categoryId, isLandscape and view are required; the keys read with opt* fall
            // back to defaults.
            model.setType(root.getString("type"));
            model.setCategoryId(root.getInt("categoryId"));
            model.setLandscape(root.getBoolean("isLandscape"));
            
            model.setPreviewImageUrl(root.optString("previewImageUrl"));
            model.setWatermarkColour(root.optString("watermarkColor", ""));
            // Offsets default to the string "0" when absent.
            model.setWatermarkX(root.optString("androidWatermarkX", "0"));
            model.setWatermarkY(root.optString("androidWatermarkY", "0"));
            
            lastId = FIRST_ID;
            model.setViewModel(parseElement(root.getJSONObject("view"), FIRST_ID));
        } catch (Exception ex) {
            ex.printStackTrace();
            model = null;
        }
        
        return model;
    }
    
    /**
     * Generate a {@link ViewModel} or {@link ViewGroupModel}
     * 
     * @param child
     * @param id
     * @return
     * @throws JSONException
     */
    private ViewModel parseElement(JSONObject child, int id) throws JSONException {
        // Upper-cased so that "image" matches IMAGE. An unknown name throws
        // IllegalArgumentException, which parse turns into a null model.
        ViewModel.ViewType viewType = ViewModel.ViewType.valueOf(child.getString("viewType").toUpperCase());
        ViewModel model = (viewType == ViewModel.ViewType.LAYOUT)
                            ? new ViewGroupModel(id)
                            : new ViewModel(id);
        model.setViewType(viewType);
        
        if (child.has("coordinationType")) {
            model.setCoordinationType(ViewModel.CoordinationType.valueOf(child.getString("coordinationType").toUpperCase()));
        }
        // All four coordinates are required when coordinationType is absent or ABSOLUTE; other
        // types skip them.
        if (model.getCoordinationType() == null || model.getCoordinationType() == ViewModel.CoordinationType.ABSOLUTE) {
            model.setAbsoluteCoordination(child.getString("androidX"), child.getString("androidY")
                    , child.getString("androidWidth"), child.getString("androidHeight"));
        }

        if (model instanceof ViewGroupModel) {
            processLayout(child, model, id);
        }
        else {
            processView(child, model, viewType);
        }
        
        return model;
    }
    
    /**
     * Process {@link ViewModel} and populate attributes
     * 
     * @param child
     * @param model
     * @param viewType
     * @throws JSONException
     */
    private void processView(JSONObject child, ViewModel model, ViewModel.ViewType viewType) throws JSONException {
        if (viewType == ViewModel.ViewType.TEXT) {
            model.setDefaultText(child.optString("defaultText"));
            if (child.has("align"))
                model.setAlign(ViewModel.Align.valueOf(child.getString("align").toUpperCase()));
            model.setDefaultFontSize(child.getString("androidFontSize"));
            // The applied size starts out equal to the default size.
            model.setAppliedFontSize(child.getString("androidFontSize"));
            model.setFontColor(child.getString("fontColor"));
            model.setLineHeight(child.optString("androidLineHeight"));
            // optInt gives 0 when the key is absent.
            model.setLines(child.optInt("lines"));

            try {
                // A missing font name falls back to the default font.
                model.setFontName(child.getString("androidFontName"));
            } catch (Exception ex) {
                model.setFontName(FontLoader.FontType.DEFAULT.getName());
            }
        }
        else if (viewType == ViewModel.ViewType.IMAGE) {
            model.setDefaultImageUrl(child.getString("defaultImageUrl"));
            model.setEditable(child.getBoolean("editable"));
            try {
                model.setEnableUsingDefaultImage(child.getBoolean("canSendSample"));
            }
            catch (Exception e) {
                // sample image is allowed when the attribute is missing
                model.setEnableUsingDefaultImage(true);
            }
            try {
    			model.setFilterId(child.getInt("filterId"));
            } catch (Exception e) {
            	// -1 is also used when filterId is present but not an int.
            	model.setFilterId(-1); // default when no filterId is given
            }
        }
        if (viewType == ViewModel.ViewType.TEXT) {
            // The text shadow TemplateInflater draws; absent keys keep the model's no-shadow defaults.
            float shadowRadius = (float) child.optDouble("shadowRadius", model.getShadowRadius());
            float shadowDx = (float) child.optDouble("shadowDx", model.getShadowDx());
            float shadowDy = (float) child.optDouble("shadowDy", model.getShadowDy());
            String shadowColor = child.optString("shadowColor", model.getShadowColor());
            model.setShadowRadius(shadowRadius);
            model.setShadowDx(shadowDx);
            model.setShadowDy(shadowDy);
            model.setShadowColor(shadowColor);
        }
    }
    
    /**
     * Process {@link ViewGroupModel} and generate {@link ViewModel} children recursively
     * 
     * @param root
     * @param model
     * @param id
     * @throws JSONException
     */
    private void processLayout(JSONObject root, ViewModel model, int id) throws JSONException {
        model.setDefaultImageUrl(root.optString("defaultImageUrl"));
        JSONArray children = root.getJSONArray("children");
        if (children != null) {
            for (int i=0; i < children.length(); i++) {
                // Children are numbered in document order: with a parent of id n, they get n+1, n+2
                // and so on, and those after a nested layout follow the ids of its children.
                JSONObject child = children.getJSONObject(i);
                ((ViewGroupModel) model).addChild(parseElement(child, ++lastId));
            }
        }
    }
}
