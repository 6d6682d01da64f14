/*
 * Prints the permissions the app still lacks, asks the server for the file size, then downloads
 * the URL into the output path. It resumes from the header already in the file when there is one.
 * Each step waits by idling the main Looper until its handler sets _done.
 */
package com.melvolix.game20160711122537;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.melvolix.game20160711122537.GSBaseHTTPConnector.kConnectionState;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An example, not a test. Robolectric is its Android host; run it with
 * mvn -q test -Dtest=DownloadExample -Durl=URL -Dout=PATH -Dpermissions=P1,P2
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample
{
    private volatile boolean _done = false;

    @Test
    public void run() throws Exception
    {
        String url = System.getProperty("url");
        String path = System.getProperty("out");
        // Defaults to empty, and empty maps to no permissions, because splitting an empty string
        // would yield one empty name.
        String permissions = System.getProperty("permissions", "");
        GSBasePermissionsChecker checker = new GSBasePermissionsChecker(RuntimeEnvironment.getApplication());
        System.out.println("permissions to request: " + checker.getPermissionsNeedToRequestedWithPermissions(permissions.isEmpty() ? new String[0] : permissions.split(",")));

        new GSBaseHTTPFileSizeGetter().getFileSizeFromURLWithHandler(url, new GLHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // The size getter puts the size in what, not a state code.
                System.out.println("size: " + msg.what);
                _done = true;
            }
        }, true);
        idleUntilDone();

        GSBaseHTTPDownloadFileHeaderInfo downloadInfo = null;
        // Only a file longer than the 16-byte header can hold progress; shorter or missing files,
        // whose length is 0, start with null info.
        if( new File(path).length() > GSBaseHTTPDownloadFileHeaderInfo.kHeaderBytesCount )
        {
            try( RandomAccessFile fileOperator = new RandomAccessFile(path, "r") )
            {
                downloadInfo = GSBaseHTTPDownloadFileHeaderInfo.headInfoFromFileWithFileOperator(fileOperator);
            }
            System.out.println("resuming after " + downloadInfo.downloadBytesCountDownloaded + " bytes");
        }
        new GSBaseHTTPDownloaderCylinder().downloadFromURLWithHandler(url, path, downloadInfo, new GLHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                kConnectionState connectionState = kConnectionState.valueOf(msg.what);
                // Progress messages return without setting _done, so the wait goes on until a
                // final state arrives.
                if( connectionState == kConnectionState.progress )
                {
                    System.out.println("progress: " + ((GSBaseHTTPResponse) msg.obj).downloadProgress);
                    return;
                }
                System.out.println("state: " + connectionState);
                _done = true;
            }
        }, true);
        idleUntilDone();
    }

    private void idleUntilDone() throws InterruptedException
    {
        // Handlers are in queued mode, and Robolectric runs the main Looper's messages only when
        // it is idled, so the loop idles it and then sleeps.
        while( !_done )
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Reset so that the next step waits for its own handler.
        _done = false;
    }
}
