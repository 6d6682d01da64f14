/*
 * Tests the connector, the file size getter and the downloader against a local HttpServer that
 * serves kBody. Handlers record copies of every message. waitFor idles the main Looper until the
 * wanted state code appears. Downloaded files are checked byte by byte after the header. Server
 * query flags and the _gate latch create the edge cases: missing length, a cut-off body, an
 * ignored range and a busy connector.
 */
package com.melvolix.game20160711122537;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.melvolix.game20160711122537.GSBaseHTTPConnector.kConnectionState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GSBaseHTTPTest
{
    private static final byte[] kBody = new byte[100000];
    static
    {
        for( int i = 0; i < kBody.length; i++ )
        {
            // Bytes vary along the body, so a shifted or misplaced copy fails the array
            // comparison.
            kBody[i] = (byte) (i * 31 + i / 251);
        }
    }

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();
    private HttpServer _server;
    private String _url;
    /**
     * The last Range header received, kept so that a resume can be checked.
     */
    private volatile String _range;
    /**
     * A count of 0 lets requests through at once; a test sets 1 to hold the server until it counts
     * down.
     */
    private volatile CountDownLatch _gate = new CountDownLatch(0);
    /**
     * Copy-on-write because direct-mode handlers add from the connection thread while the test
     * thread iterates.
     */
    private final List<Message> _messages = new CopyOnWriteArrayList<>();

    // Serves kBody at /file, honouring "bytes=a-b" ranges; anything else is a 404. The query
    // "norange" ignores ranges, "nolength" sends no Content-Length, "short" cuts the body in half.
    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back into _url.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/file", exchange ->
        {
            _range = exchange.getRequestHeaders().getFirst("Range");
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            try
            {
                _gate.await();
            }
            catch(InterruptedException exception)
            {
                throw new RuntimeException(exception);
            }
            int begin = 0, end = kBody.length - 1, code = 200;
            Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(String.valueOf(_range));
            // With a Range such as bytes=100-199 the reply is 206 with those 100 bytes; norange
            // ignores it and sends the whole body with 200.
            if( matcher.matches() && !query.equals("norange") )
            {
                begin = Integer.parseInt(matcher.group(1));
                end = Integer.parseInt(matcher.group(2));
                code = 206;
            }
            boolean head = exchange.getRequestMethod().equals("HEAD");
            int length = end - begin + 1;
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if( !query.equals("nolength") )
            {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            }
            // For this server, -1 means no body, for HEAD, and 0 means a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(code, head ? -1 : query.equals("nolength") ? 0 : length);
            if( !head )
            {
                // short declares the full length but writes half, so the client sees the body end
                // early.
                exchange.getResponseBody().write(kBody, begin, query.equals("short") ? length / 2 : length);
            }
            exchange.close();
        });
        _server.start();
        _url = "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    @After
    public void tearDown()
    {
        _server.stop(0);
    }

    private GLHandler recorder()
    {
        return new GLHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Copied because the Looper recycles the original after handleMessage returns.
                _messages.add(Message.obtain(msg));
            }

            @Override
            public void didHandleDirectMessage(Message msg)
            {
                _messages.add(Message.obtain(msg));
            }
        };
    }

    // Idles the main Looper until a message with that what (any, when negative) has arrived.
    private Message waitFor(int what) throws Exception
    {
        // Up to 1000 rounds of 10 ms, about 10 seconds. Earlier recorded messages also match,
        // which is why tests clear _messages between phases.
        for( int i = 0; i < 1000; i++ )
        {
            shadowOf(Looper.getMainLooper()).idle();
            for( Message message : _messages )
            {
                if( what < 0 || message.what == what )
                {
                    return message;
                }
            }
            Thread.sleep(10);
        }
        fail("no message " + what);
        return null;
    }

    private GSBaseHTTPDownloadFileHeaderInfo readHeader(File file) throws Exception
    {
        try( RandomAccessFile fileOperator = new RandomAccessFile(file, "r") )
        {
            return GSBaseHTTPDownloadFileHeaderInfo.headInfoFromFileWithFileOperator(fileOperator);
        }
    }

    private void assertDownloaded(File file, long total) throws Exception
    {
        byte[] bytes = Files.readAllBytes(file.toPath());
        int headerBytesCount = GSBaseHTTPDownloadFileHeaderInfo.kHeaderBytesCount;
        // Everything after the 16-byte header must equal kBody exactly.
        assertArrayEquals(kBody, Arrays.copyOfRange(bytes, headerBytesCount, bytes.length));
        assertEquals(total, readHeader(file).downloadBytesCountTotal);
    }

    private void assertDownloaded(File file) throws Exception
    {
        assertDownloaded(file, kBody.length);
    }

    @Test
    public void downloadsIntoFileWithRisingProgressThenCompleted() throws Exception
    {
        File file = new File(_folder.getRoot(), "folder/file.bin");
        new GSBaseHTTPDownloaderCylinder().downloadFromURLWithHandler(_url + "/file", file.getPath(), null, recorder(), true);
        waitFor(kConnectionState.completed.value());

        assertDownloaded(file);
        float lastProgress = 0;
        // Every message before the last must be progress with a strictly rising value.
        for( Message message : _messages.subList(0, _messages.size() - 1) )
        {
            assertEquals(kConnectionState.progress.value(), message.what);
            float progress = ((GSBaseHTTPResponse) message.obj).downloadProgress;
            assertTrue(progress > lastProgress);
            lastProgress = progress;
        }
        // The final progress message must reach exactly 1.
        assertEquals(1.0f, lastProgress, 0.0f);
    }

    @Test
    public void downloadsABodyWithoutContentLengthToItsEnd() throws Exception
    {
        File file = _folder.newFile();
        new GSBaseHTTPDownloaderCylinder().downloadFromURLWithHandler(_url + "/file?nolength", file.getPath(), null, recorder(), true);
        waitFor(kConnectionState.completed.value());
        // Without Content-Length the total is stored as -1, and the body is still read to its end.
        assertDownloaded(file, -1);
    }

    @Test
    public void endsFinishedWhenTheFileCannotBeWrittenOrTheBodyIsCutOff() throws Exception
    {
        File notAFolder = _folder.newFile();
        // The parent path is a plain file, so the target cannot be created, and the downloader is
        // expected to end finished rather than failed.
        new GSBaseHTTPDownloaderCylinder().downloadFromURLWithHandler(_url + "/file", new File(notAFolder, "file.bin").getPath(), null, recorder(), true);
        waitFor(kConnectionState.finished.value());

        _messages.clear();
        new GSBaseHTTPDownloaderCylinder().downloadFromURLWithHandler(_url + "/file?short", _folder.newFile().getPath(), null, recorder(), true);
        waitFor(kConnectionState.finished.value());
    }

    @Test
    public void refusesASecondCallWhileBusyAndCompletesAtOnceWhenNothingIsLeft() throws Exception
    {
        // Holds the first request at the server so that its thread is still alive when the second
        // call arrives.
        _gate = new CountDownLatch(1);
        File file = _folder.newFile();
        GSBaseHTTPDownloaderCylinder downloader = new GSBaseHTTPDownloaderCylinder();
        downloader.downloadFromURLWithHandler(_url + "/file", file.getPath(), null, recorder(), true);
        downloader.downloadFromURLWithHandler(_url + "/file", file.getPath(), null, recorder(), true);
        waitFor(kConnectionState.connectorIsBusying.value());
        _gate.countDown();
        waitFor(kConnectionState.completed.value());
        assertDownloaded(file);

        _messages.clear();
        GSBaseHTTPDownloadFileHeaderInfo downloadInfo = readHeader(file);
        // Marking everything downloaded leaves nothing to fetch, so completion must come with no
        // response object.
        downloadInfo.downloadBytesCountDownloaded = downloadInfo.downloadBytesCountTotal;
        new GSBaseHTTPDownloaderCylinder().downloadFromURLWithHandler(_url + "/file", file.getPath(), downloadInfo, recorder(), true);
        assertNull(waitFor(kConnectionState.completed.value()).obj);
    }

    @Test
    public void resumesAnInterruptedDownloadWithARangeRequest() throws Exception
    {
        File file = _folder.newFile();
        final GSBaseHTTPDownloaderCylinder downloader = new GSBaseHTTPDownloaderCylinder();
        downloader.downloadFromURLWithHandler(_url + "/file", file.getPath(), null, new GLHandler()
        {
            @Override
            public void didHandleDirectMessage(Message msg)
            {
                _messages.add(Message.obtain(msg));
                // Disconnects from the connection thread on the first message, leaving a partly
                // written file with its header.
                downloader.disconnect();
            }
        }, false);
        waitFor(kConnectionState.finished.value());
        GSBaseHTTPDownloadFileHeaderInfo downloadInfo = readHeader(file);
        long downloaded = downloadInfo.downloadBytesCountDownloaded;
        assertTrue(downloaded > 0 && downloadInfo.getBytesCountNeedDownloaded() > 0);

        _messages.clear();
        downloader.downloadFromURLWithHandler(_url + "/file", file.getPath(), downloadInfo, recorder(), true);
        waitFor(kConnectionState.completed.value());
        // The resume must ask for the remaining bytes, from the downloaded count to 99999
        // inclusive.
        assertEquals("bytes=" + downloaded + "-" + (kBody.length - 1), _range);
        assertDownloaded(file);
    }

    // Resumes a file that holds the header and the first downloaded bytes of kBody.
    private void resumeToTheEnd(String url, int downloaded) throws Exception
    {
        _messages.clear();
        File file = _folder.newFile();
        GSBaseHTTPDownloadFileHeaderInfo downloadInfo = new GSBaseHTTPDownloadFileHeaderInfo();
        downloadInfo.downloadBytesCountTotal = kBody.length;
        downloadInfo.downloadBytesCountDownloaded = downloaded;
        try( RandomAccessFile fileOperator = new RandomAccessFile(file, "rw") )
        {
            downloadInfo.headInfoToFileWithFileOperator(fileOperator);
            // The header goes at offset 0 and the first downloaded bytes of kBody follow it
            // directly.
            fileOperator.write(kBody, 0, downloaded);
        }
        new GSBaseHTTPDownloaderCylinder().downloadFromURLWithHandler(url, file.getPath(), downloadInfo, recorder(), true);
        waitFor(kConnectionState.completed.value());
        assertDownloaded(file);
    }

    @Test
    public void fetchesTheLastByteOrStartsOverWhenTheRangeIsIgnored() throws Exception
    {
        // Only the last byte is missing, so the range is bytes=99999-99999.
        resumeToTheEnd(_url + "/file", kBody.length - 1);
        // The server sends the whole body with 200, and the file must still end up equal to kBody.
        resumeToTheEnd(_url + "/file?norange", kBody.length / 2);
    }

    private int fileSize(String url) throws Exception
    {
        _messages.clear();
        new GSBaseHTTPFileSizeGetter().getFileSizeFromURLWithHandler(url, recorder(), true);
        // Takes the first message of any kind, because the size arrives in what.
        return waitFor(-1).what;
    }

    @Test
    public void reportsTheFileSizeOrZero() throws Exception
    {
        assertEquals(kBody.length, fileSize(_url + "/file"));
        // A 404 and an unparsable empty URL both report 0.
        assertEquals(0, fileSize(_url + "/missing"));
        assertEquals(0, fileSize(""));
    }

    @Test
    public void getsTheBodyOrFails() throws Exception
    {
        // Direct mode: the result is recorded on the connection thread without a Looper.
        new GSBaseHTTPConnector().getToURLWithHandler(_url + "/file", recorder(), false);
        GSBaseHTTPResponse response = (GSBaseHTTPResponse) waitFor(kConnectionState.completed.value()).obj;
        assertArrayEquals(kBody, response.contentBytes);
        assertEquals(kBody.length, response.getContentLength());
        assertEquals("application/octet-stream", response.getContentType());

        new GSBaseHTTPConnector().getToURLWithHandler(_url + "/missing", recorder(), true);
        // The 404 makes getInputStream throw, so the state is failed.
        waitFor(kConnectionState.failed.value());
    }
}
