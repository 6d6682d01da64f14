/*
 * Lets a sender choose, per handler, whether a Message goes through the Handler's queue or
 * straight to didHandleDirectMessage on the calling thread.
 */
package com.melvolix.game20160711122537;

import android.os.Handler;
import android.os.Message;

/**
 * A handler that takes a message either queued to its Looper or directly on the sender's thread.
 */
public class GLHandler extends Handler
{
    /**
     * True by default, so messages are queued until a caller switches this handler to direct mode.
     */
    protected boolean _messageToHandler = true;

    public void setMessageToHandler(boolean messageToHandler)
    {
        _messageToHandler = messageToHandler;
    }

    //直接在发送者的线程中处理消息
    public void didHandleDirectMessage(Message msg)
    {

    }

    public void sendMessageInAnyMode(Message msg)
    {
        if( _messageToHandler )
        {
            sendMessage(msg);
        }
        else
        {
            didHandleDirectMessage(msg);
        }
    }
}
