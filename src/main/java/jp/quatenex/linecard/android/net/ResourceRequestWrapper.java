/*
 * Fetches one card resource over HTTP and records its ETag. The constructor builds a
 * RequestGetResource for the given type and name, plus an HttpClientWrapper. request() adds a
 * query parameter chosen by type, executes the request, and on a 200 saves the response ETag into
 * the general-cache SharedPreferences, keyed by request path. Callers use request() and then
 * close() to release the client. request() returns the raw response, including a 304, or null when
 * execution throws an IOException.
 */
package jp.quatenex.linecard.android.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import jp.quatenex.linecard.android.CardApplication;
import jp.quatenex.linecard.android.resources.RequestGetResource;
import jp.quatenex.linecard.android.resources.ResourceConstants;
import jp.quatenex.linecard.android.resources.TemplatePreviewModel;
import jp.quatenex.linecard.android.util.Logger;
import jp.quatenex.linecard.android.util.ResourceUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class ResourceRequestWrapper
{
    /**
     * Query parameter name for the UTC date string added to JSON list requests, which changes the
     * URL once per UTC day.
     */
    public static final String PARAM_NAME_RANDOM_PARAMETER = "t";
    /**
     * Query parameter name for the model's version on card and image requests, so a new version
     * yields a different URL.
     */
    public static final String PARAM_NAME_RESOURCE_VERSION = "v";
    private ResourceConstants resourceType;
    private String resourceName;
    private HttpClientWrapper httpClient;
    /**
     * Built once in the constructor from the constructor's type and name; the setters below do not
     * rebuild it.
     */
    private AbstractUrlRequest request;
    /**
     * Read only for card and image types, where its version is dereferenced; JSON requests never
     * touch it.
     */
    private TemplatePreviewModel resourceInfo;

    public ResourceRequestWrapper(ResourceConstants resourceType, String resourceName,
        TemplatePreviewModel resourceInfo)
    {
        this.resourceType = resourceType;
        this.resourceName = resourceName;
        httpClient = new HttpClientWrapper();
        request = new RequestGetResource(resourceType, resourceName);
        this.resourceInfo = resourceInfo;
    }

    /**
     * Parameters are added to the same request object on every call. All outcomes other than an
     * IOException return the response itself, so callers must check the status and handle null.
     */
    public HttpResponse request()
    {
        HttpResponse response = null;
        try
        {
            switch (this.resourceType)
            {
                case RESOURCE_PATH_JSON:
                    // Adds the current UTC date as a cache-busting parameter.
                    TimeZone localTimeZone = TimeZone.getDefault();
                    Date currentTime = new Date();
                    Calendar timeInUTC = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    // Subtracting the raw offset, plus DST savings when in effect, shifts the
                    // instant so that formatting it in the local zone shows UTC wall-clock time.
                    // For example, at 02:00 on day D in a +9h zone without DST, the shifted
                    // instant prints as day D-1, which is the UTC date.
                    if (localTimeZone.inDaylightTime(currentTime))
                    {
                        timeInUTC.setTime(new Date(currentTime.getTime()
                            - localTimeZone.getRawOffset() - localTimeZone.getDSTSavings()));
                    }
                    else
                    {
                        timeInUTC.setTime(new Date(currentTime.getTime() - localTimeZone.getRawOffset()));
                    }
                    // SimpleDateFormat formats in the default zone and Calendar.getTime returns a
                    // plain instant, which is why the instant was shifted above instead of relying
                    // on timeInUTC's zone.
                    request.addParameter(
                        PARAM_NAME_RANDOM_PARAMETER, 
                        new SimpleDateFormat("yyyyMMdd").format(timeInUTC.getTime()));
                    break;

                case RESOURCE_PATH_CARD:
                case RESOURCE_PATH_IMAGE:
                    request.addParameter(PARAM_NAME_RESOURCE_VERSION, resourceInfo.getVersion());
                    break;
            }
            response = httpClient.execute(request.getHttpUriRequest());
            // A 304 goes through NotModifiedException to the catch below, which only logs; the 304
            // response is still returned to the caller.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED)
            {
                throw new NotModifiedException();
            }
            else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                Logger.d("200 OK");
                String etagKey = request.getRequestPath();
                String etagValue = ResourceUtils.getEtagOfResponse(response);
                SharedPreferences etagCache = CardApplication.getInstance().getSharedPreferences(
                    CardApplication.SHARED_PREF_GENERAL_CACHE, Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = etagCache.edit();
                prefEditor.putString(etagKey, etagValue);
                // commit() writes synchronously, so the ETag is stored before the response is
                // returned.
                prefEditor.commit();
            }
            else
            {
                Logger.w("HTTP STATUS " + response.getStatusLine().getStatusCode()
                    + ":" + request.getHttpUriRequest().getURI());
            }

        }
        catch (NotModifiedException e)
        {
            Logger.i(e.getMessage() + ":" + request.getHttpUriRequest().getURI());
        }
        catch (IOException e)
        {
            // If execute throws, response is still null, and null is what the caller receives.
            Logger.w("Problem downloading resource from : " + request.getHttpUriRequest().getURI());
        }
        return response;
    }

    public void close()
    {
        httpClient.close();
    }

    public ResourceConstants getResourceType()
    {
        return resourceType;
    }

    /**
     * Changes only which parameter request() adds; the path of the already-built request keeps the
     * constructor's type.
     */
    public void setResourceType(ResourceConstants resourceType)
    {
        this.resourceType = resourceType;
    }

    public String getResourceName()
    {
        return resourceName;
    }

    /**
     * Does not change the path of the already-built request.
     */
    public void setResourceName(String resourceName)
    {
        this.resourceName = resourceName;
    }

}
