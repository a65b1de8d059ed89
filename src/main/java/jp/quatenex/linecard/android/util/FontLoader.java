/*
 * Maps a FontType to an Android Typeface through one lazily created FontLoader instance, which
 * holds both a device exclusion set and a cache of fonts loaded from assets. loadFont first
 * compares Build.DEVICE against the exclusion set and returns Typeface.DEFAULT on a match.
 * Otherwise the four built-in types map straight to system typefaces, and the rest are read from
 * assets by file name through getFont. Any exception or null result falls back to
 * Typeface.DEFAULT.
 */
package jp.quatenex.linecard.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import jp.quatenex.android.commons.lang.StringUtils;

public class FontLoader {
    /**
     * Asset path to loaded Typeface, filled lazily by getFont and never cleared.
     */
    private HashMap<String, Typeface> mFontMap = new HashMap<String, Typeface>();

    // Device dependent setup
    private Set<String> fontExclusionDevices = new HashSet<String>();

    /**
     * 포함될 폰트 타입을 선언한다.
     * 매개변수는
     *  fontName : FontLoader.FontType 에 응답하는 값
     *  fileName : asset폴더 기준으로의 상대 경로
     */
    public enum FontType {
        DEFAULT("default", ""),
        DEFAULT_BOLD("bold", ""),

        SERIF("Serif", ""),
        SANS_SERIF("SansSerif", ""),

        HUI("Hui", "common/fonts/hui.ttf"),
        KOREAN_365SOCOOL("365socool", "common/fonts/365socool.ttf"),
        NANUM_GOTHIC("NanumGothic", "common/fonts/nanumgothic.ttf")
        ;

        private final String fontName;
        private final String fileName;

        private FontType(String fontName, String fileName) {
            this.fontName = fontName;
            this.fileName = fileName;
        }

        /**
         * The match is exact and case-sensitive on fontName, so "hui" returns DEFAULT rather than
         * HUI. A null, empty or unknown name also returns DEFAULT.
         */
        public static FontType fromName(String name) {
            if (!StringUtils.isEmpty(name)) {
                FontType[] types = FontType.values();
                for (int i = 0; i < types.length; i++) {
                    if (types[i].getName().equals(name)) {
                        return types[i];
                    }
                }
            }
            return DEFAULT;
        }

        public String getName() {
            return fontName;
        }

        public String getFileName() {
            return fileName;
        }

    }

    public static Typeface loadFont(Context context, FontType fontType) {
        // 글꼴 지정을 건너뛰는 부분입니다
        String myDeviceName = Build.DEVICE;
        FontLoader fontLoader = FontLoader.getInstance();
        // This check runs before the switch, so a listed device gets Typeface.DEFAULT even when
        // DEFAULT_BOLD or SERIF is asked for.
        for (String device : fontLoader.fontExclusionDevices) {
            if (myDeviceName.equals(device)) {
                Logger.i("Bypassing font selection!! Device name match to " + device + "!!");
                return Typeface.DEFAULT;
            }
        }

        Typeface font;
        switch (fontType) {
            case DEFAULT:
                font = Typeface.DEFAULT;
                break;
            case DEFAULT_BOLD:
                font = Typeface.DEFAULT_BOLD;
                break;
            case SERIF:
                font = Typeface.SERIF;
                break;
            case SANS_SERIF:
                font = Typeface.SANS_SERIF;
                break;

            // Only HUI, KOREAN_365SOCOOL and NANUM_GOTHIC reach this branch, each with a non-empty
            // asset path.
            default:
                // Default is set if get font is failed.
                try {
                    font = FontLoader.getInstance().getFont(context, fontType.getFileName());
                } catch (Exception ex) {
                    font = Typeface.DEFAULT;
                }

                if (font == null) {
                    font = Typeface.DEFAULT;
                }
                break;
        }
        return font;
    }

    public void setExclusionRuleset(Set<String> rules) {
        Logger.d("EXCLUSION RULE SET: " + rules);
        // The caller's set is kept by reference, not copied, so later changes to it affect
        // loadFont.
        fontExclusionDevices = rules;
    }

    /**
     * synchronized so concurrent first calls create only one instance.
     */
    public static synchronized FontLoader getInstance() {
        if (sInstance == null) {
            sInstance = new FontLoader();
        }
        return sInstance;
    }

    private static FontLoader sInstance;

    private FontLoader() {
    }

    /**
     * assets 폴더에서 폰트를 읽어 오고, 읽은 폰트는 캐시한다.
     *
     * @param context
     * @param fontFileName 폰트파일 경로(ex. common/fonts/hui.ttf ), assets 폴더기준
     * @return 폰트, 파일 이름이 비어 있으면 null
     */
    private Typeface getFont(Context context, String fontFileName) {
        if (StringUtils.isEmpty(fontFileName)) {
            return null;
        }
        Typeface font = mFontMap.get(fontFileName);

        // On a cache miss the font is created and stored. If createFromAsset throws, nothing is
        // cached, so the next call tries again.
        if (font == null) {
            font = Typeface.createFromAsset(context.getAssets(), fontFileName);
            mFontMap.put(fontFileName, font);
        }
        return font;
    }
}
