/*
 * Resource kinds whose URL path is recomputed on each getPath call with the current default
 * locale's code as prefix, for example zh-Hant/img/.
 */
package jp.quatenex.linecard.android.resources;

import java.util.Locale;

public enum ResourceConstants
{
	RESOURCE_PATH_JSON("json/2/"),
	RESOURCE_PATH_IMAGE("img/"),
	RESOURCE_PATH_CARD("card/"),
	;

	private final String path;

	ResourceConstants(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return LanguageCode.fromLocale(Locale.getDefault()).getNormalisedCode() + "/" + path;
	}
}
