/*
 * Maps a locale to one of five language variants and renders the code used as the prefix of
 * resource URL paths. Each constant holds a script code, an ISO language and the locales it
 * covers.
 */
package jp.quatenex.linecard.android.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum LanguageCode
{
    AMERICAN_ENGLISH("Latn", Locale.ENGLISH.getLanguage(), new Locale[]
    {
        Locale.US
    }),
    JAPANESE("Jpan", Locale.JAPANESE.getLanguage(), new Locale[]
    {
        Locale.JAPAN
    }),
    KOREAN("Kore", Locale.KOREAN.getLanguage(), new Locale[]
    {
        Locale.KOREA
    }),
    MANDARIN_CHINESE("Hans", Locale.CHINESE.getLanguage(), new Locale[]
    {
        Locale.CHINA
    }),
    CANTON_CHINESE("Hant", Locale.CHINESE.getLanguage(), new Locale[]
    {
        Locale.TAIWAN
    });

    private final String script;
    private final String language;
    private final Locale[] countries;

    private LanguageCode(String script, String language, Locale[] countries)
    {
        this.script = script;
        this.language = language;
        this.countries = countries;
    }

    public String getScript()
    {
        return this.script;
    }

    public String getLanguage()
    {
        return this.language;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public Locale[] getCountries()
    {
        return this.countries;
    }

    /**
     * Matches by language first. Only Chinese has two candidates, and these are split by country.
     * Examples: Locale.JAPAN gives JAPANESE, zh-CN gives MANDARIN_CHINESE and zh-TW gives
     * CANTON_CHINESE. zh-HK, any unlisted language, and null all give AMERICAN_ENGLISH.
     */
    public static LanguageCode fromLocale(Locale localeObj)
    {
        if (localeObj != null)
        {
            List<LanguageCode> matchedLanguages = new ArrayList<LanguageCode>();
            for (LanguageCode lc : values())
            {
                if (lc.getLanguage().equals(localeObj.getLanguage()))
                {
                    matchedLanguages.add(lc);
                }

            }
            if (matchedLanguages.size() == 0)
            {
                return AMERICAN_ENGLISH;
            }
            else if (matchedLanguages.size() == 1)
            {
                return matchedLanguages.get(0);
            }
            else
            {
                for (LanguageCode lc : matchedLanguages)
                {
                    for (Locale cc : lc.getCountries())
                    {
                        if (cc.getCountry().equals(localeObj.getCountry()))
                        {
                            return lc;
                        }
                    }
                }
                return AMERICAN_ENGLISH;
            }
        }
        else
        {
            return AMERICAN_ENGLISH;
        }
    }

    /**
     * Both Chinese variants share the language zh, so the script is appended to tell them apart,
     * giving zh-Hans or zh-Hant; the others return the bare language, such as ja.
     */
    public String getNormalisedCode()
    {
        return equals(MANDARIN_CHINESE) || equals(CANTON_CHINESE) ? language + '-' + script : language;
    }
}
