/*
 * Reads the cached list JSON named by getListFileName() plus ".nhn" under the JSON resource type,
 * for subclasses to parse.
 */
package jp.quatenex.linecard.android.resources;

import jp.quatenex.linecard.android.util.ResourceUtils;

public abstract class AbstractResourceListParser<T>
{
    abstract protected T parse();
    abstract protected String getListFileName();

    protected final String getListJSONString()
    {
        return ResourceUtils.getCachedCardResourceAsString(
            ResourceConstants.RESOURCE_PATH_JSON, getListFileName() + ".nhn");
    }
}
