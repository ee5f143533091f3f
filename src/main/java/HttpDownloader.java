/*
 * Fetches a URL body with HTTP GET, either directly through download or on a background thread.
 * start records the URL, sets STATE_LOADING and launches run, which calls download up to five
 * times, sleeping 500 ms after each attempt, until it gets a body. The volatile fields are shared
 * between the caller and that thread: callers poll getState and read getData once it reports
 * STATE_DONE. cancel only changes state, which run checks at the top of each attempt. openBrowser
 * passes a URL to the platform.
 */
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpDownloader implements Runnable {

    public static final int STATE_IDLE = 0;
    public static final int STATE_REQUESTED = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_DONE = 3;
    public static final int STATE_FAILED = 4;
    private volatile Thread worker;
    private volatile int state = STATE_IDLE;
    private volatile String url;
    private volatile byte data[];

    public void reset() {
        worker = null;
        state = STATE_IDLE;
        url = null;
        data = null;
    }

    public int getState() {
        return state;
    }

    public byte[] getData() {
        return data;
    }

    public void start(String u) {
        url = u;
        state = STATE_LOADING;
        worker = new Thread(this);
        worker.start();
    }

    public void cancel() {
        // An attempt already under way still completes and can still set STATE_DONE.
        state = STATE_REQUESTED;
    }

    public void run() {
        data = null;
        state = STATE_LOADING;
        // Counts 4 down to 0, so five attempts; a null body moves on to the next one.
        int retry = 4;
        try {
            while (retry >= 0) {
                if (STATE_LOADING != state) {
                    return;
                }
                data = download(url);
                Thread.sleep(500);
                if (null != data) {
                    state = STATE_DONE;
                    return;
                }
                retry--;
            }
        } catch (Exception e) {
            Log.logInfo("ERROR! CConnector.run: " + url);
            Log.logException(e);
            data = null;
        }
        state = STATE_FAILED;
    }

    public static byte[] download(String url) {
        HttpConnection connection = null;
        InputStream inStream = null;
        byte[] bodyData = null;
        try {
            Log.logInfo("CConnector.Download: " + url);
            connection = (HttpConnection) Connector.open(url, Connector.READ, true);
            connection.setRequestMethod(HttpConnection.GET);
            inStream = connection.openInputStream();
            bodyData = BinaryBuffer.readAll(inStream);
        } catch (Exception e) {
            Log.logInfo("ERROR! CConnector.Download: " + url);
            Log.logException(e);
            bodyData = null;
        }
        try {
            if (null != inStream) {
                inStream.close();
            }
            if (null != connection) {
                int responseLen = (int) connection.getLength();
                int responseCode = connection.getResponseCode();
                // A body is kept only with status 200 and a byte count equal to the reported
                // length; getLength gives -1 when the length is unknown, so such a response is
                // dropped.
                if (null == bodyData || responseCode != HttpConnection.HTTP_OK || responseLen != bodyData.length) {
                    bodyData = null;
                }
                connection.close();
            }
            connection = null;
            inStream = null;
            System.gc();
        } catch (Exception e) {
        }
        Log.logInfo("CConnector.Download: " + bodyData + "  " + (null != bodyData ? bodyData.length : 0));
        return bodyData;
    }

    public static boolean openBrowser(String url) {
        try {
      
            Log.logInfo("Brows: " + url);
            // Success means only that platformRequest did not throw.
            CApplet.getInstance().platformRequest(url);
            return true;
        } catch (Exception e) {
            Log.logInfo("ERROR! CConnector.Browser: " + url);
            Log.logException(e);
            return false;
        }
    }
}
