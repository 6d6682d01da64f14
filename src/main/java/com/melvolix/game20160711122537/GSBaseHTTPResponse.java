/*
 * Bundles the connection, the download progress and the body bytes for a handler message. The
 * getters read headers from the connection, or give null or 0 when there is none.
 */
package com.melvolix.game20160711122537;

import java.net.HttpURLConnection;

public class GSBaseHTTPResponse
{
    public HttpURLConnection httpURLConnection = null;
    public float downloadProgress = 0.0f;
    public byte[] contentBytes = null;

    public GSBaseHTTPResponse(HttpURLConnection httpURLConnection, float downloadProgress, byte[] contentBytes)
    {
        this.httpURLConnection = httpURLConnection;
        this.downloadProgress = downloadProgress;
        this.contentBytes = contentBytes;
    }

    public String getContentType()
    {
        if( httpURLConnection != null )
        {
            return httpURLConnection.getContentType();
        }
        return null;
    }

    public long getContentLength()
    {
        if( httpURLConnection != null )
        {
            return httpURLConnection.getContentLength();
        }
        // With no connection this gives 0, while a connection without Content-Length gives -1.
        return 0;
    }
}
