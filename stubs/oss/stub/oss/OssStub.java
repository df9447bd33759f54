/*
 * Stand-in for Aliyun OSS (not the real service): takes the aliyun-sdk-oss client's PutObject and
 * keeps the bytes under a folder, one file per bucket and key.
 * java stub.oss.OssStub PORT FOLDER
 */
package stub.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.concurrent.Executors;

/**
 * Keeps the bodies of OSS PutObject requests as files under root/bucket/key and answers each one
 * with an uppercase MD5 ETag. Unlike OSS, it checks no request signature. Every method other than
 * PUT gets a 404 NoSuchKey reply, including a GET of a key it has stored.
 */
public class OssStub {

    private final HttpServer server;
    private final Path root;

    public OssStub(int port, String folder) throws IOException {
        root = Paths.get(folder).toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        OssStub stub = new OssStub(Integer.parseInt(args[0]), args[1]);
        stub.server.start();
        System.out.println("oss stand-in listening on " + stub.getPort() + ", objects under " + stub.root);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The file that holds an object: the bucket comes from the host (bucket.endpoint) or the first path part. */
    public Path file(String bucket, String key) {
        Path file = root.resolve(bucket).resolve(key).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("key outside the store: " + key);
        }
        return file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8.name()).substring(1);
            String host = exchange.getRequestHeaders().getFirst("Host");
            String bucket;
            if (host != null && !Character.isDigit(host.charAt(0)) && host.contains(".")) {
                bucket = host.substring(0, host.indexOf('.'));
            } else {
                bucket = path.substring(0, path.indexOf('/'));
                path = path.substring(path.indexOf('/') + 1);
            }
            Path file = file(bucket, path);
            if ("PUT".equals(exchange.getRequestMethod())) {
                byte[] bytes = readAll(exchange.getRequestBody());
                Files.createDirectories(file.getParent());
                Files.write(file, bytes);
                String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
                exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
                exchange.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
                exchange.sendResponseHeaders(200, -1);
            } else {
                byte[] body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/xml");
                exchange.sendResponseHeaders(404, body.length);
                exchange.getResponseBody().write(body);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
