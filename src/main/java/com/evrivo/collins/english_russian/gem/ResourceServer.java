/*
 * Serves registered resources over HTTP/1.0 on the loopback interface so they can be loaded by
 * URL, with one server per resource provider. getInstance creates a server on the next counter
 * port and starts its accept loop on a new thread. getResourceUri records a path-to-id mapping and
 * returns the matching localhost URI. Each accepted connection goes to a Handler on the pool,
 * which reads the GET line, looks the path up and either streams the provider's data or answers
 * 404.
 */
package com.evrivo.collins.english_russian.gem;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResourceServer implements Runnable {
    /**
     * Shared by all servers: each new server takes the current value and advances it, so the first
     * server gets 4000 and the next gets 4001.
     */
    private static int last_port = 4000;
    
    private int port = 4000;
    private ServerSocketChannel server;
    /**
     * Maps a path, stored with a leading slash, to the provider id to fetch; getResourceUri writes
     * it and handler threads read it, hence the concurrent map.
     */
    private ConcurrentHashMap<String, String> urlMap;
    private static HashMap<IResourceProvider, ResourceServer> servers = 
        new HashMap<IResourceProvider, ResourceServer>();
    private final IResourceProvider provider;
    private ExecutorService pool;
    
    private static synchronized int getNextPort() {
        return last_port++;
    }

    private ResourceServer(IResourceProvider provider) {
        this.provider = provider;
        // A provider that is not thread safe gets a single-thread executor, so its requests are
        // served one after another.
        if (provider.isThreadSafe())
            pool = Executors.newCachedThreadPool(); 
        else
            pool = Executors.newSingleThreadExecutor();
        port = getNextPort();
        urlMap = new ConcurrentHashMap<String, String>();
    }

    /**
     * Synchronized on the class, the same lock run takes when it removes a failed server from the
     * map.
     */
    public static synchronized ResourceServer getInstance(IResourceProvider provider) {
        ResourceServer srv = servers.get(provider);
        if (srv == null) {
            srv = new ResourceServer(provider);
            servers.put(provider, srv);
            new Thread(srv).start();
        }
        return srv;
    }
    
    /**
     * Binds only to the loopback address and then accepts forever, passing each connection to the
     * pool. Any IOException, including a failed bind, shuts down the pool and closes the socket.
     * It also drops the server from the map, so the next getInstance builds a new one.
     */
    public void run() {
        try {
            server = ServerSocketChannel.open();
            server.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            for (;;)
                pool.execute(new Handler(server.accept()));
        } catch (IOException e) {
            pool.shutdown();
            synchronized (ResourceServer.class) {
                servers.remove(provider);
            }
            if (server != null) try {
                server.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    public Uri getResourceUri(String url, CharSequence id) {
        // Example: url a.png on port 4000 is stored as /a.png and returned as an http URI with
        // authority localhost:4000. appendPath percent-encodes the segment, which is why handleUrl
        // decodes before looking it up. Calling again with the same url replaces the id.
        urlMap.put(url.startsWith("/")?url:"/" + url, id.toString());
        return new Uri.Builder().scheme("http").encodedAuthority("localhost:" + port).
                appendPath(url).build();
    }

    /**
     * Serves one connection: reads until the request line is complete, answers it once, and closes
     * the socket.
     */
    protected class Handler implements Runnable  {
        private final SocketChannel client;
        private CharsetDecoder decoder;
        private CharsetEncoder encoder;

        public Handler(SocketChannel accept) {
            client = accept;
            Charset charset = Charset.forName("US-ASCII");
            decoder = charset.newDecoder();
            encoder = charset.newEncoder();
        }

        public void run() {
            // If no newline arrives before these 1024 bytes fill, the request is handled with what
            // has arrived.
            ByteBuffer in = ByteBuffer.allocate(1024);
            String url = null;
            try {
                while (url == null && client.read(in) != -1) {
                    ((Buffer) in).flip();
                    CharBuffer chars = decoder.decode(in);
                    // The next read appends to what has come, until the request line is whole.
                    ((Buffer) in).limit(in.capacity());
                    if (chars.toString().indexOf('\n') == -1 && in.hasRemaining())
                        continue;
                    // Example: "GET /a.png HTTP/1.0" yields /a.png, the text from index 4 up to
                    // the next whitespace. Any other method gets a 404 and ends the connection.
                    if (chars.subSequence(0, 3).toString().equals("GET")) {
                        int i = 4;
                        for (;; i++) if (Character.isWhitespace(chars.charAt(i))) break;
                        url = chars.subSequence(4, i).toString();
                        handleUrl(url);
                    } else {
                        handleError(404);
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        protected void handleUrl(String url) throws IOException {
            // An unknown path, or a provider that returns no stream, gets a 404.
            String id = urlMap.get(Uri.decode(url));
            InputStream in = id != null ? provider.getResourceAsStream(id) : null;
            if (in != null) {
                try {
                    // Content-Length comes from available() before the body is copied in 8196-byte
                    // chunks.
                    client.write(getResponse(in.available(), provider.getMimeType()));
                    
                    int r;
                    byte[] buff = new byte[8196];
                    while ((r = in.read(buff)) != -1)
                        client.write(ByteBuffer.wrap(buff, 0, r));
                } finally {
                    in.close();
                }
            } else {
                handleError(404);
            }
        }

        private ByteBuffer getResponse(int size, String type) throws IOException {
            // Status line and headers end in bare newlines and a blank line, encoded as US-ASCII.
            return  encoder.encode(CharBuffer.wrap("HTTP/1.0 200 OK\n" +
                    "Content-Length: " + size + "\n" +
                    "Content-Type: " + type + "\n" +
                    "\n"));
        }
        
        protected void handleError(int code) throws IOException {
            ByteBuffer response = encoder.encode(CharBuffer.wrap(
                    "HTTP/1.0 " + code + " ERR\n" +
                    "\n"));
            client.write(response);
        }
    }

}
