package com.lorsalia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the study's cloud (ApiConstant.BASE_URL, lorsalia.api.url): on 127.0.0.1 it answers
 * GET /v1/ssminfo?deviceId=X from an enrollment table, and keeps every POST to /v1/usagecollection
 * and /v1/scancollection in memory and as a file in a folder, answering 200.
 * Arguments: [port [table file [folder]]].
 */
public class CloudServer {

    public static final int PORT = 47180;

    /** Device id (AccountUtils.convertToLorsaliaUuid of its address) = true (enrolled) or false; others never seen. */
    public final Properties enrollment = new Properties();
    public final List<String> usage = new CopyOnWriteArrayList<>();
    public final List<String> scans = new CopyOnWriteArrayList<>();
    private final File folder;
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new CloudServer(port, new File(args.length > 1 ? args[1] : "stubs/cloud/enrollment.properties"),
                new File(args.length > 2 ? args[2] : "target/cloud"));
        System.out.println("Cloud stand-in on http://127.0.0.1:" + port + "/v1");
    }

    public CloudServer(int port, File table, File folder) throws IOException {
        try (FileReader in = new FileReader(table)) {
            enrollment.load(in);
        }
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/ssminfo", exchange -> {
            String id = exchange.getRequestURI().getQuery().substring("deviceId=".length());
            String enrolled = enrollment.getProperty(id);
            answer(exchange, enrolled == null ? "[]"
                    : "[{\"id\":\"" + id + "\",\"deviceId\":\"" + id + "\",\"isEnrolled\":" + enrolled + "}]");
        });
        server.createContext("/v1/usagecollection", exchange -> keep(exchange, usage));
        server.createContext("/v1/scancollection", exchange -> keep(exchange, scans));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void keep(HttpExchange exchange, List<String> list) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        list.add(body);
        String name = exchange.getRequestURI().getPath().substring("/v1/".length());
        Files.writeString(File.createTempFile(name + "-", ".json", folder).toPath(), body);
        answer(exchange, "");
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
