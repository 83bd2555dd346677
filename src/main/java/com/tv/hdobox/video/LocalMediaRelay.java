package com.tv.hdobox.video;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class LocalMediaRelay implements Closeable {
    /**
     * Manifests are buffered whole before rewriting, and a body larger than 2 MiB aborts the
     * request.
     */
    private static final int MAX_MANIFEST = 2 * 1024 * 1024;
    /**
     * Limit on the request line plus header lines, counted in characters without line terminators;
     * serve drops the client once the sum passes it.
     */
    private static final int MAX_REQUEST_HEADERS = 32768;
    private final String upstream;
    /**
     * Copied at construction; Host, Content-Length, Range and Accept-Encoding entries are skipped
     * when these are sent upstream.
     */
    private final Map<String, String> headers;
    private final ServerSocket server;
    /**
     * Random per-instance prefix; serve drops any request whose target does not start with it plus
     * a slash, without writing a response.
     */
    private final String path;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * Synchronized sets, because workers add and remove entries while close() iterates them under
     * the set's own lock.
     */
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
    private final Set<HttpURLConnection> connections = Collections.synchronizedSet(
            new HashSet<HttpURLConnection>());
    /**
     * Volatile so the accept loop and the copy loops in worker threads see close() without
     * locking.
     */
    private volatile boolean closed;

    public LocalMediaRelay(String upstream, Map<String, String> headers) throws IOException {
        this.upstream = upstream; this.headers = new HashMap<String, String>(headers);
        path = "/" + UUID.randomUUID().toString();
        // Port 0 lets the system pick a free port; the backlog is 8 and the socket is bound only
        // to the loopback address.
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        // The accept loop occupies one pooled thread, and each accepted client gets another one,
        // so clients are served concurrently.
        workers.execute(new Runnable() { public void run() { while (!closed) {
            try {
                final Socket socket = server.accept(); sockets.add(socket);
                // A close() that cleared the set before the add left this client to be closed here.
                if (closed) { sockets.remove(socket); socket.close(); return; }
                workers.execute(new Runnable() { public void run() { serve(socket); } });
            } catch (IOException ignored) { if (closed) return; } } } });
    }

    public String url() {
        try { return urlFor(new URL(upstream)); }
        catch (Exception error) { throw new IllegalArgumentException(error); }
    }

    // The upstream scheme and authority are encoded into the first path segment after the relay prefix.
    private String urlFor(URL url) throws Exception {
        // getFile keeps the query but not the fragment; an empty file becomes "/" so the encoded
        // segment is always followed by the slash that targetFor looks for.
        return "http://127.0.0.1:" + server.getLocalPort() + path + "/" + URLEncoder.encode(
                url.getProtocol() + "://" + url.getAuthority(), "UTF-8")
                + (url.getFile().isEmpty() ? "/" : url.getFile());
    }

    /**
     * Inverse of urlFor: strips the prefix, URL-decodes everything up to the next slash as scheme
     * and authority, and appends the rest unchanged. Only http and https targets are accepted.
     */
    private URL targetFor(String request) throws Exception {
        String prefix = path + "/";
        if (!request.startsWith(prefix)) throw new IOException("Invalid route");
        String afterPrefix = request.substring(prefix.length());
        int slash = afterPrefix.indexOf('/');
        // A route with nothing after the encoded segment is rejected; urlFor always emits at least
        // one slash there.
        if (slash < 0) throw new IOException("Invalid route");
        String authority = URLDecoder.decode(afterPrefix.substring(0, slash), "UTF-8");
        URL target = new URL(authority + afterPrefix.substring(slash));
        if (!target.getProtocol().equals("http") && !target.getProtocol().equals("https"))
            throw new IOException("Invalid protocol"); return target;
    }

    /**
     * Non-blank lines that do not start with '#' are media URIs and are replaced outright; in tag
     * lines only URI="..." values change; blank lines pass through. Every URI is resolved against
     * base, which is the final address after redirects. Lines are rejoined with "\n", so CRLF
     * input comes out with LF endings.
     */
    private String rewriteHls(String text, URL base) throws Exception {
        StringBuilder result = new StringBuilder();
        Pattern uri = Pattern.compile("URI=\"([^\"]+)\"");
        for (String line : text.split("\\r?\\n", -1)) {
            String output;
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                // quoteReplacement makes any '$' or backslash in the new URL be copied literally
                // instead of being read as a group reference.
                Matcher matcher = uri.matcher(line); StringBuffer rewritten = new StringBuffer();
                while (matcher.find()) matcher.appendReplacement(rewritten,
                        Matcher.quoteReplacement("URI=\"" + urlFor(
                                new URL(base, matcher.group(1))) + "\""));
                matcher.appendTail(rewritten); output = rewritten.toString();
            } else output = urlFor(new URL(base, line.trim()));
            result.append(output).append("\n");
        }
        return result.toString();
    }

    /**
     * base is the effective base URL of this node. The first BaseURL child, resolved against base,
     * becomes the base for this node's attributes and for its other children.
     */
    private void rewriteDashNode(Element node, URL base) throws Exception {
        NodeList children = node.getChildNodes(); URL inherited = base;
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i); if (!(child instanceof Element)) continue;
            String name = child.getLocalName(); if (name == null) name = child.getNodeName();
            if ("BaseURL".equals(name)) { inherited = new URL(base, child.getTextContent().trim()); break; }
        }
        // The player resolves what the document holds against the address it asked the relay for,
        // which a followed redirect makes differ from base; a root without a BaseURL gets base as one.
        if (inherited == base && node.getParentNode() instanceof Document) {
            // The inserted element is the root's first child. Because getChildNodes returns a live
            // list, the next loop also sees it and turns its absolute text into a relay URL.
            Element own = node.getOwnerDocument().createElementNS(node.getNamespaceURI(), "BaseURL");
            own.setTextContent(base.toString()); node.insertBefore(own, node.getFirstChild());
        }
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i); if (!(child instanceof Element)) continue;
            String name = child.getLocalName(); if (name == null) name = child.getNodeName();
            // Every BaseURL child, not only the first, is resolved against the parent's base and
            // replaced with an absolute relay URL.
            if ("BaseURL".equals(name)) child.setTextContent(
                    urlFor(new URL(base, child.getTextContent().trim())));
        }
        // A relative SegmentTemplate path stays as it is: the player resolves it against the
        // BaseURL of each Representation that uses it, which may lie below this node.
        boolean template = "SegmentTemplate".equals(node.getLocalName() == null ? node.getNodeName() : node.getLocalName());
        for (String attribute : new String[] { "media", "initialization", "sourceURL", "href",
                "xlink:href" }) {
            if (node.hasAttribute(attribute)) {
                String value = node.getAttribute(attribute);
                if (template && !value.startsWith("/") && !value.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) continue;
                // Empty values and urn: identifiers are left as they are; other values are
                // resolved against this node's inherited base.
                if (!value.isEmpty() && !value.startsWith("urn:")) node.setAttribute(attribute,
                        urlFor(new URL(inherited, value)));
            }
        }
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i); if (!(child instanceof Element)) continue;
            String name = child.getLocalName(); if (name == null) name = child.getNodeName();
            // BaseURL children were already handled above, so recursion covers only the other
            // elements, each with this node's inherited base.
            if (!"BaseURL".equals(name)) rewriteDashNode((Element) child, inherited);
        }
    }

    /**
     * url is the address the body actually came from, after redirects, and serves as the base for
     * every relative reference. The dash flag picks XML rewriting; otherwise the body is read as
     * an HLS playlist.
     */
    private byte[] manifest(HttpURLConnection connection, URL url, boolean dash) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream input = connection.getInputStream();
        try {
            byte[] chunk = new byte[8192]; int read;
            while ((read = input.read(chunk)) >= 0) {
                // The check runs before the write, so the buffer never exceeds the limit. With 100
                // bytes of room left, a full 8192-byte read throws.
                if (buffer.size() + read > MAX_MANIFEST) throw new IOException(
                        "Manifest exceeds limit");
                buffer.write(chunk, 0, read);
            }
        } finally { input.close(); }
        if (!dash) return rewriteHls(new String(buffer.toByteArray(), "UTF-8"), url)
                .getBytes("UTF-8");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Entity references are not expanded, and a DOCTYPE is refused where the parser supports
        // that feature; if the feature is not supported, the attempt is silently skipped.
        factory.setExpandEntityReferences(false);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignored) {}
        Document document = factory.newDocumentBuilder().parse(
                new ByteArrayInputStream(buffer.toByteArray()));
        rewriteDashNode(document.getDocumentElement(), url);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(
                new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }

    /**
     * Handles exactly one request per connection: every response says Connection: close, and the
     * socket is closed in finally. Any exception ends the exchange silently, with no error
     * response if nothing was written yet.
     */
    private void serve(Socket client) {
        HttpURLConnection connection = null;
        try {
            // A 20-second read timeout keeps a stalled client from holding a worker forever while
            // its request is read.
            client.setSoTimeout(20000);
            // ISO-8859-1 maps each byte to one character, so the length counted below equals the
            // byte count of the lines.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    client.getInputStream(), "ISO-8859-1"));
            String request = reader.readLine(); if (request == null) return;
            String[] parts = request.split(" ");
            // A request line such as "GET /<uuid>/... HTTP/1.1" splits into method, target and
            // version.
            if (parts.length < 2 || !parts[1].startsWith(path + "/")) return;
            String method = parts[0];
            if (!method.equals("GET") && !method.equals("HEAD")) return;
            String range = null; String header; int total = request.length();
            while ((header = reader.readLine()) != null && !header.isEmpty()) {
                total += header.length(); if (total > MAX_REQUEST_HEADERS) return;
                int colon = header.indexOf(':');
                // Range is the only client header forwarded; all others are read and discarded.
                if (colon > 0 && header.substring(0, colon).equalsIgnoreCase("Range"))
                    range = header.substring(colon + 1).trim();
            }

            URL target = targetFor(parts[1]);
            // Redirects are followed by hand, so each hop gets the configured headers and its
            // scheme is checked.
            for (int redirects = 0;; redirects++) {
                connection = (HttpURLConnection) target.openConnection();
                connections.add(connection); connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(false); connection.setRequestMethod(method);
                // Asking for identity keeps manifests uncompressed for rewriting and keeps any
                // upstream Content-Length true for the bytes relayed.
                connection.setRequestProperty("Accept-Encoding", "identity");
                for (Map.Entry<String, String> item : headers.entrySet())
                    if (item.getKey() != null && item.getValue() != null
                            && !item.getKey().equalsIgnoreCase("Host")
                            && !item.getKey().equalsIgnoreCase("Content-Length")
                            && !item.getKey().equalsIgnoreCase("Range")
                            && !item.getKey().equalsIgnoreCase("Accept-Encoding"))
                        connection.setRequestProperty(item.getKey(), item.getValue());
                // The client's Range is set last and replaces any value the configured headers
                // might have set.
                if (range != null) connection.setRequestProperty("Range", range);
                int status = connection.getResponseCode(); String location = connection.getHeaderField("Location");
                // Once five redirects have been followed, redirects equals 5, and the sixth 3xx
                // response is relayed to the client as it is.
                if (status >= 300 && status <= 308 && status != 304 && location != null
                        && redirects < 5) {
                    // A relative Location is resolved against the current hop, not the original
                    // target.
                    target = new URL(target, location);
                    if (!target.getProtocol().equals("http") && !target.getProtocol().equals("https"))
                        throw new IOException("Unsupported redirect");
                    // Clearing the field keeps finally from disconnecting this connection again if
                    // opening the next one fails.
                    connections.remove(connection); connection.disconnect(); connection = null; continue;
                }
                OutputStream out = client.getOutputStream();
                // String.valueOf turns a missing content type into "null", so the type checks fail
                // and only the path extension can mark a manifest.
                String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.US);
                String bodyPath = target.getPath().toLowerCase(Locale.US);
                boolean dash = type.contains("dash+xml") || bodyPath.endsWith(".mpd");
                boolean m3u = type.contains("mpegurl") || bodyPath.endsWith(".m3u8");
                // Only complete 200 GET responses are rewritten; HEAD and ranged requests pass
                // through untouched.
                if (status == 200 && method.equals("GET") && range == null && (dash || m3u)) {
                    byte[] body = manifest(connection, target, dash);
                    // Content-Length is taken from the rewritten body, because its length differs
                    // from the upstream one.
                    out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Type: "
                            + (dash ? "application/dash+xml" : "application/vnd.apple.mpegurl")
                            + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                            .getBytes("US-ASCII"));
                    out.write(body); out.flush(); return;
                }
                // The status line is rebuilt from the upstream code, with "Response" used when the
                // upstream gives no reason phrase.
                header = "HTTP/1.1 " + status + " " + (connection.getResponseMessage() == null ? "Response"
                        : connection.getResponseMessage()) + "\r\nConnection: close\r\n";
                // Without an upstream length, the body is chunked for the client. HEAD is never
                // chunked because no body follows.
                boolean chunked = connection.getHeaderField("Content-Length") == null
                        && !method.equals("HEAD");
                for (String name : new String[] { "Content-Type", "Content-Length",
                        "Content-Range", "Accept-Ranges" }) {
                    String value = connection.getHeaderField(name);
                    // A value containing CR or LF is dropped, so it cannot add lines to the header
                    // block.
                    if (value != null && value.indexOf('\r') < 0 && value.indexOf('\n') < 0)
                        header += name + ": " + value + "\r\n";
                }
                if (chunked) header += "Transfer-Encoding: chunked\r\n";
                out.write((header + "\r\n").getBytes("ISO-8859-1")); out.flush();
                if (!method.equals("HEAD")) {
                    // Error statuses carry their body on the error stream, which may be null; in
                    // that case nothing follows the headers.
                    InputStream send = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    if (send != null) {
                        try {
                            byte[] buffer = new byte[65536]; int count;
                            // The closed flag is checked on every pass, so close() stops copying
                            // even while upstream still has data.
                            while (!closed && (count = send.read(buffer)) >= 0) {
                                if (count == 0) continue;
                                // The chunk size is written in hex; for example, a full 65536-byte
                                // read is sent as "10000".
                                if (chunked) out.write((Integer.toHexString(count) + "\r\n")
                                        .getBytes("US-ASCII"));
                                out.write(buffer, 0, count);
                                if (chunked) out.write("\r\n".getBytes("US-ASCII"));
                                out.flush();
                            }
                            if (chunked) out.write("0\r\n\r\n".getBytes("US-ASCII"));
                        } finally {
                            send.close();
                        }
                    }
                }
                return;
            }
        } catch (Exception ignored) {
        } finally {
            // Runs on every exit path, so the sets never keep a finished socket or connection.
            if (connection != null) { connections.remove(connection); connection.disconnect(); }
            sockets.remove(client);
            try {
                client.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * The flag is set first so the accept loop returns instead of retrying when server.close()
     * makes accept throw. Client sockets and upstream connections are then closed to unblock any
     * worker in I/O, and shutdownNow interrupts whatever remains.
     */
    @Override public void close() {
        closed = true;
        try { server.close(); } catch (IOException ignored) {}
        // Iterating a synchronized set requires holding its lock, or a worker removing an entry
        // could break the loop.
        synchronized (sockets) {
            for (Socket socket : sockets)
                try { socket.close(); } catch (IOException ignored) {}
            sockets.clear();
        }
        synchronized (connections) {
            for (HttpURLConnection connection : connections) connection.disconnect();
            connections.clear();
        }
        workers.shutdownNow();
    }
}
