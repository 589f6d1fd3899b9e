/*
 * Stand-in for the EFT file server that the applets talk to (a remote server, not to be had here),
 * written from what the clients in src/ send and read. It serves one folder over HTTP on this
 * machine:
 *   GET file (Range -> 206; "Accept-Encoding: gzip" -> a gzip body), GET folder -> HTML listing
 *   inside <pre>, HEAD -> Content-Length, Last-Modified, Content-Type and X-CRC (of the first N
 *   bytes with "Range: bytes=0-N"), PUT (Content-Range resume, a range that ends before it starts
 *   -> 416; "Content-Encoding: gzip" bodies), DELETE, MKCOL, MOVE and COPY
 *   (Destination, Overwrite), HEAD with "X-SERVICE: LOGOUT" -> 204.
 * With --user and --password it asks for Basic authentication and then keeps a session cookie;
 * --readonly answers writes "403 Access+Denied" and --quota BYTES answers writes past it
 * "412 Max+Quota+Reached", in the EftHttpError header that the clients read.
 *
 *   java eftserver.EftServer --port 8080 --root DIR [--user U --password P] [--encoding UTF-8]
 *                            [--quota BYTES] [--readonly] [--host 127.0.0.1] [--log quiet]
 * Each request is printed with its status unless --log is quiet.
 */
package eftserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class EftServer implements HttpHandler
{
    private static final String SESSION = "EFTSESSION";

    private final Map<String, String> options;
    private final Path root;
    private final Charset encoding;
    private final long quota;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    private EftServer(Map<String, String> options) throws IOException
    {
        this.options = options;
        this.root = new File(options.get("root")).getCanonicalFile().toPath();
        this.encoding = Charset.forName(options.getOrDefault("encoding", "UTF-8"));
        this.quota = Long.parseLong(options.getOrDefault("quota", "-1"));
    }

    /** Starts a server with the command line's options; port 0 takes a free port. */
    public static EftServer start(String... args) throws IOException
    {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++)
        {
            String name = args[i].substring(2);
            options.put(name, name.equals("readonly") ? "true" : args[++i]);
        }
        EftServer eft = new EftServer(options);
        eft.server = HttpServer.create(new InetSocketAddress(options.getOrDefault("host", "127.0.0.1"),
            Integer.parseInt(options.getOrDefault("port", "8080"))), 0);
        eft.server.createContext("/", eft);
        eft.server.setExecutor(Executors.newCachedThreadPool());
        eft.server.start();
        return eft;
    }

    public static void main(String[] args) throws IOException
    {
        EftServer eft = start(args);
        System.out.println("EFT server stand-in on http://" + eft.options.getOrDefault("host", "127.0.0.1") + ":" + eft.getPort()
            + "/ serving " + eft.root);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException
    {
        try
        {
            serve(ex);
        }
        catch (Exception e)
        {
            reply(ex, 500, null);
        }
        finally
        {
            ex.close();
        }
        if (!"quiet".equals(options.get("log")))
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
    }

    private void serve(HttpExchange ex) throws IOException
    {
        String method = ex.getRequestMethod();
        if (!authorized(ex))
        {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"EFT\"");
            reply(ex, 401, null);
            return;
        }
        if (method.equals("HEAD") && "LOGOUT".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-SERVICE")))
        {
            sessions.remove(String.valueOf(session(ex)));
            reply(ex, 204, null);
            return;
        }
        Path path = resolve(ex.getRequestURI().getRawPath());
        if (path == null)
        {
            reply(ex, 403, "Access+Denied");
            return;
        }
        boolean write = Arrays.asList("PUT", "DELETE", "MKCOL", "MOVE", "COPY").contains(method);
        if (write && options.containsKey("readonly"))
        {
            reply(ex, 403, "Access+Denied");
            return;
        }
        if (method.equals("PUT") || method.equals("MKCOL"))
        {
            long incoming = Math.max(0, Long.parseLong(ex.getRequestHeaders().getFirst("Content-Length") == null ? "0"
                : ex.getRequestHeaders().getFirst("Content-Length")));
            if (quota >= 0 && usage(root) + incoming > quota)
            {
                reply(ex, 412, "Max+Quota+Reached");
                return;
            }
            if (!Files.isDirectory(path.getParent()))
            {
                reply(ex, 409, null);
                return;
            }
        }
        else if (!Files.exists(path))
        {
            reply(ex, 404, null);
            return;
        }
        switch (method)
        {
            case "GET":
                if (Files.isDirectory(path))
                    send(ex, 200, "text/html; charset=" + encoding.name(), listing(path).getBytes(encoding));
                else
                    get(ex, path);
                break;
            case "HEAD":
                head(ex, path);
                break;
            case "PUT":
                put(ex, path);
                break;
            case "DELETE":
                delete(path);
                reply(ex, 204, null);
                break;
            case "MKCOL":
                if (Files.exists(path))
                    reply(ex, 405, null);
                else
                {
                    Files.createDirectory(path);
                    reply(ex, 201, null);
                }
                break;
            case "MOVE":
            case "COPY":
                moveOrCopy(ex, path, method.equals("MOVE"));
                break;
            default:
                reply(ex, 501, null);
        }
    }

    /** Basic credentials when sent must match; without them a live session cookie will do. */
    private boolean authorized(HttpExchange ex)
    {
        if (options.get("user") == null)
            return true;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null)
            return sessions.contains(String.valueOf(session(ex)));
        String expected = options.get("user") + ":" + options.get("password");
        boolean ok = auth.startsWith("Basic ")
            && expected.equals(new String(Base64.getDecoder().decode(auth.substring(6).trim()), encoding));
        if (ok && !sessions.contains(String.valueOf(session(ex))))
        {
            String id = UUID.randomUUID().toString();
            sessions.add(id);
            ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + id + "; Path=/");
        }
        return ok;
    }

    private String session(HttpExchange ex)
    {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()))
        {
            for (String pair : header.split(";"))
            {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION))
                    return kv[1];
            }
        }
        return null;
    }

    /** The file that a raw request path names, decoded in the server's charset; null outside the root. */
    private Path resolve(String rawPath)
    {
        Path path = root.resolve(decode(rawPath).replaceFirst("^/+", "")).normalize();
        return path.startsWith(root) ? path : null;
    }

    private String decode(String raw)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++)
        {
            char c = raw.charAt(i);
            if (c == '%' && i + 2 < raw.length())
            {
                bytes.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else
                bytes.write(c);
        }
        return new String(bytes.toByteArray(), encoding);
    }

    private String encode(String path)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : path.getBytes(encoding))
        {
            int c = b & 0xff;
            if (Character.isLetterOrDigit(c) && c < 128 || "/-_.~".indexOf(c) >= 0)
                sb.append((char) c);
            else
                sb.append('%').append(String.format("%02X", c));
        }
        return sb.toString();
    }

    private String urlPath(Path path)
    {
        String rel = root.relativize(path).toString().replace(File.separatorChar, '/');
        return "/" + rel + (Files.isDirectory(path) && rel.length() > 0 ? "/" : "");
    }

    private String listing(Path dir) throws IOException
    {
        SimpleDateFormat date = new SimpleDateFormat("d MMM yyyy    HH:mm", Locale.US);
        StringBuilder html = new StringBuilder("<html><head><title>" + urlPath(dir) + "</title></head><body><pre>\n");
        if (!dir.equals(root))
        {
            html.append(date.format(new Date(dir.getParent().toFile().lastModified()))).append(" &lt;dir&gt; <a href=\"")
                .append(encode(urlPath(dir.getParent()))).append("\">[To Parent Directory]</a><br>\n");
        }
        try (Stream<Path> children = Files.list(dir))
        {
            for (Path p : (Iterable<Path>) children.sorted()::iterator)
            {
                File f = p.toFile();
                html.append(date.format(new Date(f.lastModified()))).append(' ')
                    .append(f.isDirectory() ? "&lt;dir&gt;" : String.valueOf(f.length())).append(" <a href=\"")
                    .append(encode(urlPath(p))).append("\">")
                    .append(f.getName().replace("&", "&amp;").replace("<", "&lt;")).append("</a><br>\n");
            }
        }
        return html.append("</pre></body></html>\n").toString();
    }

    private void get(HttpExchange ex, Path path) throws IOException
    {
        long size = Files.size(path);
        long from = 0;
        long to = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes="))
        {
            String[] fromTo = range.substring(6).split("-", 2);
            from = Long.parseLong(fromTo[0]);
            if (fromTo[1].length() > 0)
                to = Math.min(to, Long.parseLong(fromTo[1]));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", contentType(path));
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip"))
        {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (RandomAccessFile in = new RandomAccessFile(path.toFile(), "r"); OutputStream out = new GZIPOutputStream(zipped))
            {
                byte[] part = new byte[(int) Math.max(to - from + 1, 0)];
                in.seek(from);
                in.readFully(part);
                out.write(part);
            }
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            send(ex, range == null ? 200 : 206, contentType(path), zipped.toByteArray());
            return;
        }
        ex.sendResponseHeaders(range == null ? 200 : 206, Math.max(to - from + 1, 0) == 0 ? -1 : to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(path.toFile(), "r"); OutputStream out = ex.getResponseBody())
        {
            in.seek(from);
            byte[] buffer = new byte[8192];
            long left = to - from + 1;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1)
            {
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private void head(HttpExchange ex, Path path) throws IOException
    {
        if (Files.isRegularFile(path))
        {
            long size = Files.size(path);
            long first = size;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=0-"))
                first = Math.min(size, Long.parseLong(range.substring(8)));
            SimpleDateFormat http = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            ex.getResponseHeaders().set("Content-Length", String.valueOf(size));
            ex.getResponseHeaders().set("Last-Modified", http.format(new Date(path.toFile().lastModified())));
            ex.getResponseHeaders().set("Content-Type", contentType(path));
            ex.getResponseHeaders().set("X-CRC", Long.toHexString(crc(path, first)).toUpperCase());
        }
        ex.sendResponseHeaders(200, -1);
    }

    private void put(HttpExchange ex, Path path) throws IOException
    {
        boolean existed = Files.exists(path);
        InputStream body = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
            body = new GZIPInputStream(body);
        long offset = 0;
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        if (range != null && range.startsWith("bytes "))
        {
            offset = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (Long.parseLong(range.substring(range.indexOf('-') + 1, range.indexOf('/'))) < offset)
            {
                reply(ex, 416, null);
                return;
            }
        }
        try (RandomAccessFile out = new RandomAccessFile(path.toFile(), "rw"))
        {
            out.setLength(offset);
            out.seek(offset);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = body.read(buffer)) != -1)
                out.write(buffer, 0, n);
        }
        reply(ex, existed ? 200 : 201, null);
    }

    private void moveOrCopy(HttpExchange ex, Path path, boolean move) throws IOException
    {
        String destination = ex.getRequestHeaders().getFirst("Destination");
        Path target = destination == null ? null : resolve(URI.create(destination).getRawPath());
        if (target == null || !Files.isDirectory(target.getParent()))
        {
            reply(ex, 409, null);
            return;
        }
        boolean existed = Files.exists(target);
        if (existed && "F".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Overwrite")))
        {
            reply(ex, 412, null);
            return;
        }
        if (existed)
            delete(target);
        if (move)
            Files.move(path, target, StandardCopyOption.REPLACE_EXISTING);
        else
        {
            try (Stream<Path> all = Files.walk(path))
            {
                for (Path p : (Iterable<Path>) all::iterator)
                    Files.copy(p, target.resolve(path.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        reply(ex, existed ? 204 : 201, null);
    }

    private static void delete(Path path) throws IOException
    {
        try (Stream<Path> all = Files.walk(path))
        {
            for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(p);
        }
    }

    private static long usage(Path dir) throws IOException
    {
        try (Stream<Path> all = Files.walk(dir))
        {
            return all.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
    }

    private static long crc(Path path, long length) throws IOException
    {
        CRC32 crc = new CRC32();
        try (InputStream in = Files.newInputStream(path))
        {
            crc.update(in.readNBytes((int) length));
        }
        return crc.getValue();
    }

    private static String contentType(Path path)
    {
        String type = URLConnection.getFileNameMap().getContentTypeFor(path.getFileName().toString());
        return type == null ? "application/octet-stream" : type;
    }

    private static void reply(HttpExchange ex, int code, String eftError) throws IOException
    {
        if (eftError != null)
            ex.getResponseHeaders().set("EftHttpError", eftError);
        ex.sendResponseHeaders(code, -1);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }
}
