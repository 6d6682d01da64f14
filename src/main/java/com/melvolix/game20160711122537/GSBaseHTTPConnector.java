/*
 * Runs one HTTP request at a time. connect refuses while a thread is running. Otherwise it starts
 * a thread that opens the URL, streams the body through subclass hooks into memory, and ends in a
 * single state message to the handler. disconnect may be called from any thread: it flags the run
 * and closes the connection so a blocked read ends. The connector lock serialises connect,
 * disconnect, the hooks and the final report. The connection thread and connect share
 * _connectionThread and _disconnected.
 */
package com.melvolix.game20160711122537;

import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * Runs one HTTP request at a time on its own thread and reports the end state to a GLHandler.
 * Subclasses take part through the didXxx hooks.
 */
public class GSBaseHTTPConnector
{
    /**
     * Ordinals are the Message.what codes, so reordering the constants changes every code a
     * handler sees, e.g. completed is 4 and failed is 5.
     */
    public enum kConnectionState
    {
        unknown, connectorIsBusying, progress, finished, completed, failed;

        public int value()
        {
            return ordinal();
        }

        /**
         * Maps a what back to a state; anything out of range, such as -1 or 6, becomes unknown
         * rather than throwing.
         */
        public static kConnectionState valueOf(int value)
        {
            if( value < 0 || value >= values().length )
            {
                return unknown;
            }
            return values()[value];
        }
    }

    public enum kRequestMethod
    {
        /**
         * Names are upper-cased to GET and HEAD when set on the connection.
         */
        get, head
    }

    protected GLHandler _connectionCallBackHandler = null;
    /**
     * Published by the connection thread once configured, so that disconnect can reach it.
     */
    protected HttpURLConnection _httpURLConnection = null;
    /**
     * Non-null means busy; only the final report clears it.
     */
    protected Thread _connectionThread = null;
    /**
     * Read by the connection thread without the lock, hence volatile.
     */
    protected volatile boolean _disconnected = false;

    /**
     * The mode is copied into the handler so that busy messages, sent through
     * sendMessageInAnyMode, follow the same mode as the final report.
     */
    protected synchronized void setConnectionCallBackHandler(GLHandler handler, boolean messageToHandler)
    {
        _connectionCallBackHandler = handler;
        if( handler != null )
        {
            handler.setMessageToHandler(messageToHandler);
        }
    }

    /**
     * While a connection thread exists a call is refused: only the handler is told it is busy, and
     * the current state is left unchanged.
     */
    protected synchronized boolean didRefuseConnectionWhileBusyWithHandler(GLHandler handler)
    {
        if( _connectionThread == null )
        {
            return false;
        }
        if( handler != null )
        {
            Message message = new Message();
            message.what = kConnectionState.connectorIsBusying.value();
            handler.sendMessageInAnyMode(message);
        }
        return true;
    }

    public void getToURLWithHandler(String urlString, GLHandler handler, boolean messageToHandler)
    {
        connect(urlString, kRequestMethod.get, null, handler, messageToHandler);
    }

    /**
     * Synchronized so that the busy check and the assignment of _connectionThread are one step,
     * and two callers can never both start a thread.
     */
    public synchronized void connect(final String urlString, final kRequestMethod requestMethod, final Map<String, String> requestProperties, GLHandler handler, final boolean messageToHandler)
    {
        if( didRefuseConnectionWhileBusyWithHandler(handler) )
        {
            return;
        }

        setConnectionCallBackHandler(handler, messageToHandler);
        // Needed because disconnect leaves the flag set until the next connect.
        _disconnected = false;
        _connectionThread = new Thread(() -> didRunConnection(urlString, requestMethod, requestProperties, messageToHandler));
        // The hook runs before start, so it can still change thread properties.
        didInitialConnectionThreadProperties(_connectionThread);
        _connectionThread.start();
    }

    //连接线程: 不持有锁等待读取，以便任何线程都能断开连接
    protected void didRunConnection(String urlString, kRequestMethod requestMethod, Map<String, String> requestProperties, boolean messageToHandler)
    {
        // Stays failed unless the read loop runs to its end.
        kConnectionState connectionState = kConnectionState.failed;
        ByteArrayOutputStream contentBytes = null;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod(requestMethod.name().toUpperCase(Locale.ROOT));
            if( requestProperties != null )
            {
                for( Map.Entry<String, String> requestProperty : requestProperties.entrySet() )
                {
                    connection.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
                }
            }
            // Assigned under the lock that disconnect holds, so disconnect sees either no
            // connection or this one.
            synchronized(this)
            {
                _httpURLConnection = connection;
            }
            didHTTPURLConnectionWillConnect(connection);

            // Sends the request; an error status such as 404 throws here and leaves the state
            // failed.
            InputStream inputStream = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int bytesCount;
            // The read happens before the flag is checked, so a chunk read after disconnect is
            // dropped. Leaving the loop by disconnect still sets completed here, which the check
            // below then replaces with finished.
            while( (bytesCount = inputStream.read(buffer)) != -1 && !_disconnected )
            {
                // A hook may return null to drop a chunk. The buffer is reused, so the chunk is
                // copied at once, and a run that keeps no bytes reports null content.
                GSBaseValidBytes validBytes = didProcessBytesRecivedFromServer(connection, new GSBaseValidBytes(buffer, bytesCount));
                if( validBytes != null )
                {
                    if( contentBytes == null )
                    {
                        contentBytes = new ByteArrayOutputStream();
                    }
                    contentBytes.write(validBytes.bytes, 0, validBytes.validBytesCount);
                }
            }
            connectionState = kConnectionState.completed;
        }
        catch(Exception exception)
        {
            // After disconnect, exceptions come from the closed connection and are not logged.
            if( !_disconnected )
            {
                GSBaseLog.error("GSBaseHTTPConnector 连接失败:\n" + exception.toString());
            }
        }
        // A disconnect overrides both completed and failed.
        if( _disconnected )
        {
            connectionState = kConnectionState.finished;
        }

        connectionState = didGetFinalConnectionStateFromLastConnectionState(connectionState);
        float downloadProgress = connectionState == kConnectionState.completed ? 1.0f : 0.0f;
        // Progress is 1 only for completed. The connection is null when the URL could not be
        // opened.
        GSBaseHTTPResponse response = new GSBaseHTTPResponse(connection, downloadProgress, contentBytes == null ? null : contentBytes.toByteArray());
        didRecieveResponseFinishedWithConnectionState(connectionState, response, messageToHandler);
    }

    /**
     * Closing the connection makes a read that is blocked in the connection thread throw, which
     * ends that thread.
     */
    public synchronized void disconnect()
    {
        _disconnected = true;
        if( _httpURLConnection != null )
        {
            _httpURLConnection.disconnect();
        }
    }

    /**
     * The hooks below do nothing by default. They are synchronized, so they run under the
     * connector lock and exclude connect and disconnect while they run.
     */
    protected synchronized void didInitialConnectionThreadProperties(Thread thread)
    {

    }

    protected synchronized void didHTTPURLConnectionWillConnect(HttpURLConnection httpURLConnection)
    {

    }

    protected synchronized GSBaseValidBytes didProcessBytesRecivedFromServer(HttpURLConnection connection, GSBaseValidBytes validBytes)
    {
        return validBytes;
    }

    protected synchronized kConnectionState didGetFinalConnectionStateFromLastConnectionState(kConnectionState lastConnectionState)
    {
        return lastConnectionState;
    }

    //释放连接器，并把结束状态发给handler
    protected synchronized void didRecieveResponseFinishedWithConnectionState(kConnectionState connectionState, GSBaseHTTPResponse response, boolean messageToHandler)
    {
        // Cleared before reporting. The lock is reentrant, so a direct-mode handler can call
        // connect from inside this call.
        _connectionThread = null;
        if( _connectionCallBackHandler != null )
        {
            Message message = new Message();
            message.what = connectionState.value();
            message.obj = response;
            // When false, the handler runs on the connection thread while the connector lock is
            // held.
            if( messageToHandler )
            {
                _connectionCallBackHandler.sendMessageInAnyMode(message);
            }
            else
            {
                _connectionCallBackHandler.didHandleDirectMessage(message);
            }
        }
    }
}
