/*
 * Reads and writes a download's progress as two longs, total then downloaded, at the file's
 * current position. It remembers where the header began so that it can find where the next body
 * byte goes. Its index helpers give the inclusive byte range still to request and the fraction
 * done.
 */
package com.melvolix.game20160711122537;

import java.io.RandomAccessFile;

/**
 * The progress of a download, kept as a header at headerBeginByteIndex of the downloaded file. The
 * downloaded bytes follow right after it.
 */
public class GSBaseHTTPDownloadFileHeaderInfo
{
    /**
     * Two eight-byte longs.
     */
    public static final int kHeaderBytesCount = 16;

    public long headerBeginByteIndex = 0;
    public long downloadBytesCountTotal = 0;
    public long downloadBytesCountDownloaded = 0;

    //在文件当前位置写入下载信息头
    public void headInfoToFileWithFileOperator(RandomAccessFile fileOperator) throws Exception
    {
        fileOperator.writeLong(downloadBytesCountTotal);
        fileOperator.writeLong(downloadBytesCountDownloaded);
    }

    //从文件当前位置读取下载信息头
    public static GSBaseHTTPDownloadFileHeaderInfo headInfoFromFileWithFileOperator(RandomAccessFile fileOperator) throws Exception
    {
        GSBaseHTTPDownloadFileHeaderInfo headerInfo = new GSBaseHTTPDownloadFileHeaderInfo();
        // Taken from the file pointer before reading; this offset is not itself stored in the
        // file.
        headerInfo.headerBeginByteIndex = fileOperator.getFilePointer();
        headerInfo.downloadBytesCountTotal = fileOperator.readLong();
        headerInfo.downloadBytesCountDownloaded = fileOperator.readLong();
        return headerInfo;
    }

    public long getFileNextByteIndexNeedDownloaded()
    {
        // With the header at 0 and 500 bytes downloaded, the next body byte goes at file offset
        // 516.
        return headerBeginByteIndex + kHeaderBytesCount + downloadBytesCountDownloaded;
    }

    public long getDownloadNextByteIndex()
    {
        return downloadBytesCountDownloaded;
    }

    public long getDownloadEndByteIndex()
    {
        // Inclusive end for a range: a total of 100000 gives 99999. An unknown total of -1 gives
        // -2.
        return downloadBytesCountTotal - 1;
    }

    public long getBytesCountNeedDownloaded()
    {
        return downloadBytesCountTotal - downloadBytesCountDownloaded;
    }

    //总大小未知(0, or -1 without a Content-Length)时也需要下载
    public boolean isNeedDownloaded()
    {
        return downloadBytesCountTotal <= 0 || getBytesCountNeedDownloaded() > 0;
    }

    public void addBytesCountDownloaded(long bytesCount)
    {
        downloadBytesCountDownloaded += bytesCount;
    }

    public float getDownloadProgress()
    {
        if( downloadBytesCountTotal <= 0 )
        {
            return 0.0f;
        }
        // For example, 25000 of 100000 gives 0.25.
        return (float) downloadBytesCountDownloaded / downloadBytesCountTotal;
    }
}
