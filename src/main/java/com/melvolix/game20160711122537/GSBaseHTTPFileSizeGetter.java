/*
 * Finds a URL's size with a HEAD request and reports it to the caller's handler as message.what.
 * The caller's handler is kept, and a private handler receives the connection messages, both
 * queued and direct, and passes them to didConnectionHandleMessage. That method sends the caller
 * one size message on each end state and ignores the rest. A size of 0 stands for failure, busy or
 * an unknown state.
 */
package com.melvolix.game20160711122537;

import android.os.Message;

//获取文件大小
public class GSBaseHTTPFileSizeGetter extends GSBaseHTTPConnector
{
    /**
     * The caller's handler, which receives the size.
     */
    protected GLHandler _fileSizeHandler = null;
    /**
     * Created anew for each request, so messages from a request go to the handler created for it.
     */
    protected GLHandler _connectionHandler = null;

    public synchronized void getFileSizeFromURLWithHandler(String urlString, GLHandler handler, boolean messageToHandler)
    {
        // A busy getter answers 0 here, before the running request's handler is replaced.
        if( urlString == null || urlString.length() < 1 || _connectionThread != null )
        {
            if( handler != null )
            {
                Message msg = new Message();
                msg.what = 0;
                handler.sendMessageInAnyMode(msg);
            }
            return;
        }

        _fileSizeHandler = handler;
        _connectionHandler = new GLHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                didConnectionHandleMessage(msg);
            }

            @Override
            public void didHandleDirectMessage(Message msg)
            {
                super.didHandleDirectMessage(msg);
                didConnectionHandleMessage(msg);
            }
        };
        // HEAD asks only for headers, so no body is downloaded.
        super.connect(urlString, kRequestMethod.head, null, _connectionHandler, messageToHandler);
    }

    protected void didConnectionHandleMessage(Message msg)
    {
        kConnectionState connectionState = kConnectionState.valueOf(msg.what);
        GSBaseHTTPResponse response = null;
        if( msg.obj != null && msg.obj instanceof GSBaseHTTPResponse )
        {
            response = (GSBaseHTTPResponse) msg.obj;
        }

        switch(connectionState)
        {
            case connectorIsBusying:
            case failed:
            case completed:
            case unknown:
            {
                // Only "completed" with a response gives a real size; the other states listed
                // report 0.
                long fileSize = 0;
                if( connectionState == kConnectionState.completed && response != null )
                {
                    // HttpURLConnection gives -1 when there is no Content-Length header, and -1 is
                    // then sent as the size.
                    fileSize = response.getContentLength();
                }

                if( _fileSizeHandler != null )
                {
                    Message returnMsg = new Message();
                    // Sizes beyond the int range do not fit in message.what and wrap around.
                    returnMsg.what = (int)fileSize;
                    _fileSizeHandler.sendMessageInAnyMode(returnMsg);
                }
                break;
            }
            default:
                break;
        }
    }
}
