/*
 * Stand-in for AWS S3, SNS and Kinesis, for the tests and for trying the AWS classes by hand.
 * One JDK HttpsServer on 127.0.0.1:443 (run as root) with a self-signed key that keytool makes at start.
 * It chooses the service by the Host header, keeps what it receives, and prints one line a request.
 * The JVM that calls it gets -Djdk.net.hosts.file=stubs/hosts -Dcom.amazonaws.sdk.disableCertChecking=true
 * -Dcom.amazonaws.sdk.disableCbor=true, so that the SDK's real endpoints resolve to this machine.
 * Run alone: java stubs/AwsStandIn.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AwsStandIn {

    /** S3 objects by "bucket/key". */
    public static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();

    /** SNS messages published: topic ARN, message. */
    public static final List<String[]> PUBLISHED = new CopyOnWriteArrayList<>();

    /** Kinesis records put: stream name, partition key, data. */
    public static final List<String[]> RECORDS = new CopyOnWriteArrayList<>();

    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis());

    public static HttpsServer start() throws Exception {
        File keyStore = File.createTempFile("aws-stand-in", ".p12");
        keyStore.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "aws", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=amazonaws.com", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", "stand-in").inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "stand-in".toCharArray());
        }
        keyStore.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "stand-in".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", AwsStandIn::handle);
        server.start();
        return server;
    }

    /**
     * No request signature is checked here, unlike the real services, which reject unsigned or
     * wrongly signed requests.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println("AWS stand-in: " + exchange.getRequestMethod() + " " + host + exchange.getRequestURI());
        try {
            if (host.startsWith("sns.")) {
                sns(exchange, new String(body, StandardCharsets.UTF_8));
            } else if (host.startsWith("kinesis.")) {
                kinesis(exchange, new String(body, StandardCharsets.UTF_8));
            } else {
                s3(exchange, host.substring(0, host.indexOf(".s3.")), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void s3(HttpExchange exchange, String bucket, byte[] body) throws Exception {
        String key = bucket + exchange.getRequestURI().getPath();
        String copySource = exchange.getRequestHeaders().getFirst("x-amz-copy-source");
        switch (exchange.getRequestMethod()) {
            case "PUT":
                if (copySource != null) {
                    String source = URLDecoder.decode(copySource, StandardCharsets.UTF_8).replaceFirst("^/", "");
                    if (!OBJECTS.containsKey(source)) {
                        noSuchKey(exchange);
                        return;
                    }
                    OBJECTS.put(key, OBJECTS.get(source));
                    reply(exchange, 200, "application/xml", "<CopyObjectResult><LastModified>"
                            + Instant.now() + "</LastModified><ETag>" + etag(OBJECTS.get(key))
                            + "</ETag></CopyObjectResult>");
                } else {
                    OBJECTS.put(key, body);
                    System.out.println("  stored " + key + ", " + body.length + " bytes");
                    exchange.getResponseHeaders().set("ETag", etag(body));
                    reply(exchange, 200, null, "");
                }
                break;
            case "GET":
                if (!OBJECTS.containsKey(key)) {
                    noSuchKey(exchange);
                    return;
                }
                exchange.getResponseHeaders().set("ETag", etag(OBJECTS.get(key)));
                // Always octet-stream here, whereas S3 answers GET with the Content-Type stored
                // when the object was put.
                reply(exchange, 200, "application/octet-stream", OBJECTS.get(key));
                break;
            case "DELETE":
                OBJECTS.remove(key);
                reply(exchange, 204, null, "");
                break;
            default:
                // Any other method, including HEAD, gets 200 with no body here even for a missing
                // key; real S3 answers HEAD on a missing key with 404 and serves multipart uploads
                // through POST.
                reply(exchange, 200, null, "");
        }
    }

    private static void noSuchKey(HttpExchange exchange) throws IOException {
        reply(exchange, 404, "application/xml", "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist."
                + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>");
    }

    private static void sns(HttpExchange exchange, String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        // Only Publish is served here; the real SNS accepts other actions, such as Subscribe,
        // which get 400 here.
        if (!"Publish".equals(form.get("Action"))) {
            reply(exchange, 400, "application/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidAction</Code>"
                    + "<Message>" + form.get("Action") + " is not served</Message></Error></ErrorResponse>");
            return;
        }
        PUBLISHED.add(new String[] {form.get("TopicArn"), form.get("Message")});
        System.out.println("  published to " + form.get("TopicArn") + ": " + form.get("Message"));
        reply(exchange, 200, "text/xml", "<PublishResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\">"
                + "<PublishResult><MessageId>" + UUID.randomUUID() + "</MessageId></PublishResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></PublishResponse>");
    }

    private static void kinesis(HttpExchange exchange, String body) throws IOException {
        // Only PutRecord is served; calls such as PutRecords or DescribeStream, which the real
        // Kinesis serves, get 400 here.
        if (!"Kinesis_20131202.PutRecord".equals(exchange.getRequestHeaders().getFirst("X-Amz-Target"))) {
            reply(exchange, 400, "application/x-amz-json-1.1", "{\"__type\":\"UnknownOperationException\"}");
            return;
        }
        String data = new String(Base64.getDecoder().decode(field(body, "Data")), StandardCharsets.UTF_8);
        String[] record = {field(body, "StreamName"), field(body, "PartitionKey"), data};
        RECORDS.add(record);
        System.out.println("  record for " + record[0] + " (" + record[1] + "): " + record[2]);
        // The shard id is always the same here, whereas Kinesis picks the shard from the hash of
        // the partition key.
        reply(exchange, 200, "application/x-amz-json-1.1", "{\"ShardId\":\"shardId-000000000000\",\"SequenceNumber\":\""
                + SEQUENCE.incrementAndGet() + "\"}");
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String etag(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.append('"').toString();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("AWS stand-in on https://127.0.0.1:443");
    }
}
