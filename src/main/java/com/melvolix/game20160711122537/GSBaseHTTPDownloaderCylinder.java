/*
 * Downloads a URL into a local file and can resume it later, because a header info object with the
 * total and downloaded byte counts is stored in the same file at its headerBeginByteIndex. The
 * connector base class drives this class through overridden hooks. Before connecting, the thread
 * gets the lowest priority and a Range header asks only for the bytes still missing. Each received
 * chunk goes to the file through a lazily opened RandomAccessFile, the header is written back, and
 * progress goes to the handler. The final state turns "finished" into "completed" only when no
 * bytes remain. Start a download through downloadFromURLWithHandler, which sets the path and info
 * that the other hooks read.
 */
package com.melvolix.game20160711122537;

import android.os.Message;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Date;

public class GSBaseHTTPDownloaderCylinder extends GSBaseHTTPConnector
{
    /**
     * Set by downloadFromURLWithHandler and read only when the first chunk of a connection opens
     * the file.
     */
    protected String _objectFilePath = null;
    /**
     * Shared by every hook; downloadFromURLWithHandler and
     * didReadObjectFileDownloadInfoHeaderWithFileOperator replace the whole object.
     */
    protected GSBaseHTTPDownloadFileHeaderInfo _downloadFileHeaderInfo = new GSBaseHTTPDownloadFileHeaderInfo();
    /**
     * Milliseconds since the epoch, captured in didHTTPURLConnectionWillConnect.
     */
    protected long _downloadBeginTicket = 0;//统计速度用的变量
    /**
     * Downloaded count at the same moment as _downloadBeginTicket.
     */
    protected long _downloadBeginBytesDownloaded = 0;//统计速度用的变量

    protected File _objectFile;
    /**
     * Null means no file is open. The first chunk opens it, and disconnect or the end of the
     * response closes it and sets it back to null.
     */
    protected RandomAccessFile _objectFileOperator = null;

    //访问文件方法
    public void didWriteObjectFileDownloadInfoHeaderWithFileOperator(RandomAccessFile objectFileOperator)
    {
        if( objectFileOperator != null )
        {
            try
            {
                // The saved pointer is where the next chunk belongs; restoring it keeps chunk data
                // from landing right after the header.
                long lastFilePointer = objectFileOperator.getFilePointer();
                objectFileOperator.seek(_downloadFileHeaderInfo.headerBeginByteIndex);

                // A failure is only logged, so the download carries on with the file data intact.
                _downloadFileHeaderInfo.headInfoToFileWithFileOperator(objectFileOperator);

                objectFileOperator.seek(lastFilePointer);
            }
            catch(Exception exception)
            {
                GSBaseLog.error("GSBaseHTTPDownloaderCylinder 标记文件下载信息失败:\n" + exception.toString());
            }
        }
    }

    /**
     * Replaces the header field with what is read from the file. The seek uses the offset from the
     * info held before the read, and on an exception the old object stays.
     */
    public void didReadObjectFileDownloadInfoHeaderWithFileOperator(RandomAccessFile objectFileOperator)
    {
        if( objectFileOperator != null )
        {
            try
            {
                long lastFilePointer = objectFileOperator.getFilePointer();
                objectFileOperator.seek(_downloadFileHeaderInfo.headerBeginByteIndex);

                _downloadFileHeaderInfo = GSBaseHTTPDownloadFileHeaderInfo.headInfoFromFileWithFileOperator(objectFileOperator);

                objectFileOperator.seek(lastFilePointer);
            }
            catch(Exception exception)
            {
                GSBaseLog.error("GSBaseHTTPDownloaderCylinder 获取文件下载信息失败:\n" + exception.toString());
            }
        }
    }

    /**
     * 在下载信息有改动的时候会调用改方法。用户可以在此方法中执行获取文件下载信息的任务。
     */
    public synchronized void didUpdateDownloadProgress(GSBaseHTTPDownloadFileHeaderInfo downloadInfo)
    {
        // No message is built without a handler; the response carries the connection and progress
        // but no bytes.
        if( downloadInfo != null && _connectionCallBackHandler != null )
        {
            Message message = new Message();
            GSBaseHTTPResponse response = new GSBaseHTTPResponse(_httpURLConnection, downloadInfo.getDownloadProgress(), null);
            message.what = kConnectionState.progress.value();
            message.obj = response;
            _connectionCallBackHandler.sendMessageInAnyMode(message);
        }
    }

    @Override
    protected synchronized void didInitialConnectionThreadProperties(Thread thread)
    {
        super.didInitialConnectionThreadProperties(thread);
        if( thread != null )
        {
            // Keeps the download thread from competing with other work.
            thread.setPriority(Thread.MIN_PRIORITY);
        }
    }

    @Override
    protected synchronized void didHTTPURLConnectionWillConnect(HttpURLConnection httpURLConnection)
    {
        if( httpURLConnection != null )
        {
            _downloadBeginTicket = new Date().getTime();
            // Together with _downloadBeginTicket, this is the starting point for measuring speed.
            _downloadBeginBytesDownloaded = _downloadFileHeaderInfo.downloadBytesCountDownloaded;
            // A Range header is sent only while bytes remain. For example, next 1000 and end 4999
            // give "bytes=1000-4999", and next 4999 gives "bytes=4999-4999" for the last byte.
            if( _downloadFileHeaderInfo.getBytesCountNeedDownloaded() > 0 )
            {
                long downloadNextByteIndex = _downloadFileHeaderInfo.getDownloadNextByteIndex();
                long downloadEndByteIndex = _downloadFileHeaderInfo.getDownloadEndByteIndex();
                httpURLConnection.setRequestProperty("range", "bytes=" + downloadNextByteIndex + "-" + downloadEndByteIndex);
            }
        }
    }

    @Override
    public synchronized void disconnect()
    {
        try
        {
            // Closing and nulling the operator makes a later connection open the file afresh at
            // the header's next byte.
            super.disconnect();
            if( _objectFileOperator != null )
            {
                _objectFileOperator.close();
                _objectFileOperator = null;
            }
        }
        catch(Exception exception)
        {
            GSBaseLog.error("GSBaseHTTPDownloaderCylinder 断开连接时发生错误:\n" + exception.toString());
        }
    }

    @Override
    protected synchronized GSBaseValidBytes didProcessBytesRecivedFromServer(HttpURLConnection connection, GSBaseValidBytes validBytes)
    {
        try
        {
            // Only the first chunk of each connection does the setup below.
            if( _objectFileOperator == null )
            {
                _objectFile = new File(_objectFilePath);
                if( !_objectFile.exists() )
                {
                    // The parent folder is cut at the last separator. A path without one makes
                    // substring throw, which lands in the catch and disconnects.
                    String superFolderPath = _objectFilePath.substring(0, _objectFilePath.lastIndexOf(File.separator));
                    File superFolder = new File(superFolderPath);
                    if( superFolder != null && !superFolder.exists() )
                    {
                        superFolder.mkdirs();
                    }
                    _objectFile.createNewFile();
                }

                if( _downloadFileHeaderInfo.downloadBytesCountTotal == 0 )
                {
                    // Only an unknown total (0) is taken from Content-Length, which is -1 when the
                    // server sends none.
                    _downloadFileHeaderInfo.downloadBytesCountTotal = connection.getContentLength();
                }
                // A server that ignores the Range request sends the whole body, not 206, so the data
                // starts over from its first byte.
                if( connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL )
                {
                    _downloadFileHeaderInfo.downloadBytesCountDownloaded = 0;
                }

                // "rwd" writes file content synchronously to the device with each write.
                _objectFileOperator = new RandomAccessFile(_objectFile, "rwd");
                // A file of at most 32 bytes gets a fresh header first.
                if( _objectFile.length() <= 32 )
                {
                    didWriteObjectFileDownloadInfoHeaderWithFileOperator(_objectFileOperator);
                }
                // Positions the file at the next byte to download, so a resumed download appends
                // where it stopped.
                _objectFileOperator.seek(_downloadFileHeaderInfo.getFileNextByteIndexNeedDownloaded());//写下载信息头,是否写成功，这里不作验证，如果写文件下载信息失败，不影响文件下载。
            }

            //防止分多次读数据，byteLength<length时，导致多写数据的问题
            int validBytesCount = validBytes.validBytesCount;
            // Clamp the chunk so nothing past a known total is written. For example, total 1000,
            // downloaded 900 and chunk 256 write only 100 bytes. An unknown total (-1) clamps nothing.
            if( _downloadFileHeaderInfo.downloadBytesCountTotal > 0 && (_downloadFileHeaderInfo.downloadBytesCountDownloaded + validBytesCount) > _downloadFileHeaderInfo.downloadBytesCountTotal )
            {
                validBytesCount = (int) (_downloadFileHeaderInfo.downloadBytesCountTotal - _downloadFileHeaderInfo.downloadBytesCountDownloaded);
            }
            _objectFileOperator.write(validBytes.bytes, 0, validBytesCount);

            // Counts only the clamped number of bytes, so the downloaded count stays in step with
            // what was written.
            _downloadFileHeaderInfo.addBytesCountDownloaded(validBytesCount);

            //下载完成，断开链接退出线程
            // With an unknown total the end of the stream completes the download instead.
            if( !_downloadFileHeaderInfo.isNeedDownloaded() )
            {
                // Closes the file as well; the state after the end is settled in
                // didGetFinalConnectionStateFromLastConnectionState.
                disconnect();
            }
            //还没有下载完成时，回写下载信息
            else
            {
                // Rewritten after every chunk, so a crash loses at most the last chunk's count.
                didWriteObjectFileDownloadInfoHeaderWithFileOperator(_objectFileOperator);
            }

            didUpdateDownloadProgress(_downloadFileHeaderInfo);
        }
        catch(Exception exception)
        {
            GSBaseLog.error("GSBaseHTTPDownloaderCylinder 写入文件失败:\n" + exception.toString());
            // A failed write stops the download, so no later chunk lands at a shifted offset. The
            // header keeps the last written chunk for a resume.
            disconnect();
        }
        // Every path returns null.
        return null;
    }

    @Override
    protected synchronized kConnectionState didGetFinalConnectionStateFromLastConnectionState(kConnectionState lastConnectionState)
    {
        // For example, "finished" with downloaded equal to total becomes "completed"; the base
        // class then decides the final state.
        if( lastConnectionState == kConnectionState.finished && !_downloadFileHeaderInfo.isNeedDownloaded() )
        {
            lastConnectionState = kConnectionState.completed;
        }
        // A body cut off before the known total arrived is finished too, not completed.
        else if( lastConnectionState == kConnectionState.completed && _downloadFileHeaderInfo.getBytesCountNeedDownloaded() > 0 )
        {
            lastConnectionState = kConnectionState.finished;
        }
        return super.didGetFinalConnectionStateFromLastConnectionState(lastConnectionState);
    }

    @Override
    //连接结束时关闭文件
    protected synchronized void didRecieveResponseFinishedWithConnectionState(kConnectionState connectionState, GSBaseHTTPResponse response, boolean messageToHandler)
    {
        // The null check skips a file that disconnect has already closed.
        if( _objectFileOperator != null )
        {
            try
            {
                _objectFileOperator.close();
                _objectFileOperator = null;
            }
            catch(Exception exception)
            {
                GSBaseLog.error("GSBaseHTTPDownloaderCylinder 关闭文件失败:\n" + exception.toString());
            }
        }
        // The base class delivers the state to the handler after the file is closed.
        super.didRecieveResponseFinishedWithConnectionState(connectionState, response, messageToHandler);
    }

    /**
     * 当在其他类中启动下载线程的时候调用该方法
     * @param urlAddress 要下载的文件的远程地址
     * @param fileName 把下载的文件存放在本地的路径
     * @param handler 当下载进度更新或者下载结束的时候会把消息传到这里面
     */
    public synchronized void downloadFromURLWithHandler(String urlAddress, String fileName, GSBaseHTTPDownloadFileHeaderInfo downloadFileHeaderInfo, GLHandler handler, boolean messageToHandler)
    {
        // While a connection thread exists the call is rejected, before the file and info change.
        if( didRefuseConnectionWhileBusyWithHandler(handler) )
        {
            return;
        }

        _objectFilePath = fileName;
        _downloadFileHeaderInfo = downloadFileHeaderInfo;
        // A null info starts a fresh download with an empty header object.
        if( _downloadFileHeaderInfo == null )
        {
            _downloadFileHeaderInfo = new GSBaseHTTPDownloadFileHeaderInfo();
        }

        if( _downloadFileHeaderInfo.isNeedDownloaded() )
        {
            // The base GET connection runs the hooks above.
            super.getToURLWithHandler(urlAddress, handler, messageToHandler);
        }
        else
        {
            // Nothing remains, so no connection is made; the handler gets "completed" with a null
            // response.
            setConnectionCallBackHandler(handler, messageToHandler);
            didRecieveResponseFinishedWithConnectionState(kConnectionState.completed, null, true);
        }
    }
}
