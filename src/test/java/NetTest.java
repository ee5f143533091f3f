/*
 * Serves files from a local HTTP server and points the game at it through the CurrentURL jad
 * property, then checks what NET.STX's downloads leave behind. These are a text file read by line,
 * a failed download, a kept PNG shown as a sprite, an archive whose entry runs as a script, and a
 * browse request. The emulator is wrapped in a proxy that records platformRequest calls instead of
 * carrying them out. In finally the real emulator is put back, the game loop stopped and the
 * server shut down.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.sun.net.httpserver.HttpServer;

public class NetTest {
    /** An archive entry in BinaryBuffer's encoding: the name, its NUL, a little-endian length, the bytes. */
    private static void entry(ByteArrayOutputStream out, String name, byte[] data) throws Exception {
        out.write(Harness.c(name));
        int n = data.length;
        // Length lowest byte first: 300 is written as 44, 1, 0, 0.
        out.write(new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) });
        out.write(data);
    }

    @Test
    public void downloadsKeepResourcesPicturesAndBrowse() throws Exception {
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        files.put("/data.txt", "alpha\nbeta\ngamma".getBytes("UTF-8"));
        files.put("/pic.png", Files.readAllBytes(Paths.get("target/test-classes/STAR.PNG")));
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        // Two entries one after the other; ARCH.STX sets FROMARCHIVE when it runs.
        entry(pack, "OTHER.STX", "[RETURN]\r\n".getBytes("UTF-8"));
        entry(pack, "ARCH.STX", "[CREATEVALUE] FROMARCHIVE,1\r\n[RETURN]\r\n".getBytes("UTF-8"));
        files.put("/pack.bin", pack.toByteArray());
        // Port 0 lets the system pick a free port, read back later with getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404 with length -1, which sends no body; known paths get 200 with
            // the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
            exchange.close();
        });
        server.start();
        Path jad = Files.createTempFile("net", ".jad");
        // MIDlet-1 names CApplet as the class to start; CurrentURL carries the server's port and
        // ends with "/".
        Files.write(jad, ("MIDlet-Name: Net\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\nMIDlet-1: Net,,CApplet\n"
                + "CurrentURL: http://127.0.0.1:" + server.getAddress().getPort() + "/\n").getBytes("UTF-8"));
        // This jad is passed after the default one that start adds.
        Harness h = Harness.start("NET.STX", "--propertiesjad", jad.toString());
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final List<String> requests = new ArrayList<String>();
        // Installed after start, so only requests made from then on are recorded; returning false
        // tells the MIDlet it needn't exit for the request.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            requests.add((String) a[0]);
                            return false;
                        }
                        // Every other method goes through to the real emulator.
                        return m.invoke(emulator, a);
                    }
                }));
        try {
            h.await("DONE", 1);
            assertEquals(Integer.valueOf(1), h.number("OK"));
            assertEquals("beta", h.string("LINE"));
            assertEquals("", h.string("FAR"));
            assertEquals("CACHEDATA keeps the cache", "gamma", h.string("AGAIN"));
            assertEquals("a failed download sets 0", Integer.valueOf(0), h.number("BAD"));
            Object net = h.call(h.call(h.screen(), "getSprites"), "findStage", Harness.c("NET"));
            // The NET sprite's frame must be 16 wide, the downloaded PNG's width.
            assertEquals("the kept download is the image", 16, h.get(h.call(net, "getFrame"), "width"));
            assertEquals("an archive entry loads as a script", Integer.valueOf(1), h.number("FROMARCHIVE"));
            assertTrue(h.number("PICNO") > 0);
            assertEquals(Integer.valueOf(1), h.number("LOADED"));
            // The kept download must hold the PNG's bytes exactly.
            assertArrayEquals(files.get("/pic.png"), (byte[]) h.call("AudioScriptEngine", "getSoftData"));
            assertEquals(Integer.valueOf(0), h.number("NOPIC"));
            // Exactly one platformRequest, for page.html under the server's base URL.
            assertEquals("[" + "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html]", requests.toString());
        } finally {
            // The real emulator goes back first, so later tests don't run through the proxy.
            MIDletBridge.setMicroEmulator(emulator);
            h.stop();
            server.stop(0);
        }
    }
}
