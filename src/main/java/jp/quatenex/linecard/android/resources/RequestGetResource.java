/*
 * A GET command whose path is the locale-prefixed type path followed by the resource name, for
 * example ja/card/ plus the name, and which always asks for an ETag.
 */
package jp.quatenex.linecard.android.resources;

import jp.quatenex.linecard.android.net.HttpCommandGet;

public class RequestGetResource extends HttpCommandGet
{
    private final ResourceConstants resourceType;
    private final String resourceName;

    public RequestGetResource(ResourceConstants resourceType, String resourceName)
    {
        this.resourceType = resourceType;
        this.resourceName = resourceName;
    }

    @Override
    protected String makePathPart()
    {
        return resourceType.getPath() + resourceName;
    }

    @Override
    public boolean isRequireEtag()
    {
        return true;
    }
}
