/*
 * Parses single-quoted template JSON into a TemplateModel with JSONTemplateParser and checks the
 * parser's rules. View ids follow document order from 1, image and text fields get defaults, and
 * an unknown view type or a missing font size gives null. It also checks that multiple on a clone
 * scales it. CARD holds a root layout with a background, an editable photo, a non-editable stamp
 * with a filter, and two texts, only the first of which sets a font and a shadow.
 */
package jp.quatenex.linecard.android.template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of reading template.json into a model and scaling it to the card's real size. */
@RunWith(RobolectricTestRunner.class)
public class TemplateRulesTest {

    /**
     * Written with single quotes, which parse() turns into double quotes, so no value in it may
     * contain a quote character.
     */
    private static final String CARD = "{'type':'card','categoryId':1,'isLandscape':false,'view':{'viewType':'layout',"
            + "'androidX':'0dp','androidY':'0dp','androidWidth':'200dp','androidHeight':'300dp','defaultImageUrl':'bg.png',"
            + "'children':["
            + "{'viewType':'image','androidX':'10dp','androidY':'20dp','androidWidth':'fill','androidHeight':'100dp',"
            + "'defaultImageUrl':'photo.png','editable':true},"
            + "{'viewType':'image','androidX':'0dp','androidY':'0dp','androidWidth':'50dp','androidHeight':'50dp',"
            + "'defaultImageUrl':'stamp.png','editable':false,'canSendSample':false,'filterId':7},"
            + "{'viewType':'text','androidX':'5dp','androidY':'200dp','androidWidth':'190dp','androidHeight':'wrap',"
            + "'defaultText':'Hi','androidFontSize':'15sp','fontColor':'#112233','shadowRadius':2,'shadowColor':'#40000000',"
            + "'androidFontName':'Hui'},"
            + "{'viewType':'text','androidX':'5dp','androidY':'250dp','androidWidth':'190dp','androidHeight':'30dp',"
            + "'androidFontSize':'11sp','fontColor':'#112233'}]}}";

    private static TemplateModel parse(String json) {
        TemplateContext context = new TemplateContext();
        context.setTemplateJSON(json.replace('\'', '"'));
        return new JSONTemplateParser().parse(context);
    }

    @Test
    public void cardTreeGetsIdsInOrderBackgroundDefaultsAndTextShadows() {
        TemplateModel model = parse(CARD);

        // The root layout takes id 1, and its children take ids 2 to 5 in order: photo, stamp,
        // text, text.
        assertEquals(1, model.getViewModel().getId());
        assertEquals("bg.png", model.getViewModel().getDefaultImageUrl());
        assertEquals(2, model.getImageViewModelList().size()); // the photo and the stamp, no text
        List<ViewModel> images = model.getEditableImageViewModelList();
        assertEquals(1, images.size()); // the stamp is not editable
        assertEquals(2, images.get(0).getId());
        // The photo gives no canSendSample or filterId, and these come out as true and -1.
        assertTrue(images.get(0).getEnableUsingDefaultImage());
        assertEquals(-1, images.get(0).getFilterId());
        ViewModel stamp = model.findViewModelByViewId(3);
        assertFalse(stamp.getEnableUsingDefaultImage());
        assertEquals(7, stamp.getFilterId());

        List<ViewModel> texts = model.getTextViewModelList();
        assertEquals(4, texts.get(0).getId());
        assertEquals("15sp", texts.get(0).getAppliedFontSize());
        assertEquals("Hui", texts.get(0).getFontName());
        assertEquals(2f, texts.get(0).getShadowRadius(), 0);
        // No shadow offset is given, so dx defaults to 0 while the radius and colour come from the
        // JSON.
        assertEquals(0f, texts.get(0).getShadowDx(), 0);
        assertEquals("#40000000", texts.get(0).getShadowColor());
        // The second text gives no font or shadow, so it gets "default", radius 0 and "#000000".
        assertEquals("default", texts.get(1).getFontName());
        assertEquals(0f, texts.get(1).getShadowRadius(), 0);
        assertEquals("#000000", texts.get(1).getShadowColor());
    }

    @Test
    public void viewsAfterANestedLayoutNumberOnFromItsLastChild() {
        // The nested layout, inserted as the root's first child, takes id 2 and its dot takes 3.
        // The photo, the stamp and the two texts then move to ids 4 to 7.
        TemplateModel model = parse(CARD.replace("'children':[", "'children':[{'viewType':'layout','androidX':'0dp',"
                + "'androidY':'0dp','androidWidth':'50dp','androidHeight':'50dp','children':["
                + "{'viewType':'image','androidX':'0dp','androidY':'0dp','androidWidth':'9dp','androidHeight':'9dp',"
                + "'defaultImageUrl':'dot.png','editable':false}]},"));

        assertEquals("dot.png", model.findViewModelByViewId(3).getDefaultImageUrl());
        assertEquals("photo.png", model.findViewModelByViewId(4).getDefaultImageUrl());
        assertEquals(7, model.getTextViewModelList().get(1).getId());
    }

    @Test
    public void unknownViewTypeOrMissingSizeGivesNoModel() {
        // String.replace changes both texts to "video", and either one alone is enough for the
        // null.
        assertNull(parse(CARD.replace("'viewType':'text'", "'viewType':'video'")));
        // Only the second text has 'androidFontSize':'11sp', so removing it leaves that one text
        // without a size.
        assertNull(parse(CARD.replace("'androidFontSize':'11sp',", "")));
    }

    @Test
    public void scaledCloneMultipliesEveryBoxButFillAndWrapAndLeavesTheOriginal() throws Exception {
        TemplateModel model = parse(CARD);
        // The clone is scaled, so the last two assertions can check that the original keeps its
        // values.
        TemplateModel real = (TemplateModel) model.clone();
        // x and widths are multiplied by 1.5, y and heights by 2. For example, 200dp × 1.5 gives
        // "300.0dp" and 300dp × 2 gives "600.0dp", written as float text.
        real.multiple(1.5f, 2f);

        assertEquals("300.0dp", real.getViewModel().getWidth());
        assertEquals("600.0dp", real.getViewModel().getHeight());
        ViewModel photo = real.findViewModelByViewId(2);
        assertEquals("15.0dp", photo.getX());
        assertEquals("40.0dp", photo.getY());
        assertEquals("fill", photo.getWidth());
        assertEquals("200.0dp", photo.getHeight());
        // "fill" and "wrap" are kept as they are, since they are not sizes to multiply.
        assertEquals("wrap", real.findViewModelByViewId(4).getHeight());
        assertEquals("200dp", model.getViewModel().getWidth());
        assertEquals("10dp", model.findViewModelByViewId(2).getX());
    }
}
