/*
 * Checks the text edit bar in the editor for template 1001. Tapping the text opens the bar with an
 * empty field, and text is typed through an input connection. The style panel sets five sizes and
 * three typefaces, and the colour panel sets a palette colour. Done hides the bar and keeps the
 * typed text. Clearing the field and tapping done restores the template's own text and moves focus
 * to the next button.
 */
package jp.quatenex.linecard.android.activity;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.quatenex.linecard.android.AppHost;
import jp.quatenex.linecard.android.R;
import jp.quatenex.linecard.android.util.FontLoader;
import jp.quatenex.linecard.android.view.HorizontalListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A tapped text is edited with the edit bar and keeps what the user made of it. */
@RunWith(RobolectricTestRunner.class)
public class EditTextsTest {

    @Test
    public void editBarTypesSizesColoursAndFontsATextUntilDone() throws Exception {
        CardMakingActivity card = OpenCardTest.openFromList(0).get(); // 1001: "Hello there!" in the Hui font
        // Card views are looked up by numeric id; id 3 is the editable text.
        EditText text = card.findViewById(3);
        View bar = card.findViewById(R.id.text_edit_control_bar);

        AppHost.tap(card, text);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The field starts empty even though the template's text is "Hello there!", which returns
        // only when the field is left empty.
        assertEquals("", text.getText().toString());
        // Text is typed through an InputConnection, as a keyboard delivers it, rather than set
        // directly.
        InputConnection keyboard = text.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("Happy birthday", 1);

        AppHost.tap(card, card.findViewById(R.id.styleButtonLayout));
        int[] sizeButtons = { R.id.sizeButton1, R.id.sizeButton2, R.id.sizeButton3, R.id.sizeButton4, R.id.sizeButton5 };
        for (int i = 0; i < sizeButtons.length; i++) {
            AppHost.tap(card, card.findViewById(sizeButtons[i]));
            // Button i sets 11 + 2*i sp, giving 11, 13, 15, 17 and 19 sp. For example, sizeButton3
            // (i = 2) gives 15 sp, converted to pixels with the screen's display metrics.
            assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11 + 2 * i,
                    card.getResources().getDisplayMetrics()), text.getTextSize(), 0.01f);
        }
        AppHost.tap(card, card.findViewById(R.id.defaultFontButton));
        assertSame(Typeface.DEFAULT, text.getTypeface());
        AppHost.tap(card, card.findViewById(R.id.boldButton));
        assertSame(Typeface.DEFAULT_BOLD, text.getTypeface());
        AppHost.tap(card, card.findViewById(R.id.customFontButton));
        // The custom font is the same Typeface instance FontLoader returns for HUI, and choosing
        // it disables the bold button.
        assertSame(FontLoader.loadFont(card, FontLoader.FontType.HUI), text.getTypeface());
        assertFalse(card.findViewById(R.id.boldButton).isEnabled());

        AppHost.tap(card, card.findViewById(R.id.colourButtonLayout));
        HorizontalListView palette = card.findViewById(R.id.colourItemGallery);
        // The fifth palette swatch sets the colour to 0xFFF5E455.
        AppHost.tap(card, palette.getChildAt(4));
        assertEquals(0xFFF5E455, text.getCurrentTextColor());

        AppHost.tap(card, card.findViewById(R.id.doneButton));
        assertEquals(View.GONE, bar.getVisibility());
        // Done also takes focus away from the field.
        assertFalse(text.hasFocus());
        assertEquals("Happy birthday", text.getText().toString());

        AppHost.tap(card, text);
        assertEquals("Happy birthday", text.getText().toString());
        // Selecting the whole text and committing an empty string clears the field as a keyboard
        // would.
        keyboard.setSelection(0, text.length());
        keyboard.commitText("", 1);
        AppHost.tap(card, card.findViewById(R.id.doneButton));
        assertEquals("Hello there!", text.getText().toString());
        assertTrue(card.findViewById(R.id.next_button).isFocused());
    }
}
