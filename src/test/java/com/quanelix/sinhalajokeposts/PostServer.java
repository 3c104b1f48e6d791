/*
 * Runs a loopback HTTP server that answers /N.png with a generated 100x100 PNG and counts every
 * request. It also writes a temporary JSON database of links to those images and puts that file's
 * path in the property firebase.database.file. Tests create it with a port, where 0 picks a free
 * one. They call writeDatabase before building the activity, may lower served so later posts fail,
 * and call stop at the end.
 */
package com.quanelix.sinhalajokeposts;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Serves made-up post images on loopback (/N.png, one colour per N) and writes the database JSON
 * that the Firebase stand-in reads, with links to them.
 */
public class PostServer {

    /**
     * Incremented before the path is parsed, so 404 answers are counted as well.
     */
    public final AtomicInteger requests = new AtomicInteger();
    /** Posts numbered above this are answered 404. */
    public volatile int served = Integer.MAX_VALUE;
    private final HttpServer server;

    public PostServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Keeps only the digits of the path, so /12.png gives 12; a path with no digits makes
            // parseInt throw.
            int n = Integer.parseInt(exchange.getRequestURI().getPath().replaceAll("\\D", ""));
            if (n > served) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 100; x++) {
                for (int y = 0; y < 100; y++) {
                    // HSBtoRGB uses only the fractional part of the hue, so the colours for n 1 to
                    // 19 differ and repeat every 20. Pixels above the diagonal x + y < 100 are
                    // brighter.
                    image.setRGB(x, y, Color.HSBtoRGB(n / 20f, 0.7f, x + y < 100 ? 0.9f : 0.6f));
                }
            }
            // Encoding into memory first lets the exact length go into the response header.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        server.start();
    }

    public String link(int n) {
        // Reads the bound port rather than the constructor argument, so it stays right when 0 was
        // passed.
        return "http://localhost:" + server.getAddress().getPort() + "/" + n + ".png";
    }

    /** Writes posts 1 to count under "posts" and points the Firebase stand-in at the file. */
    public void writeDatabase(int count) throws Exception {
        StringBuilder json = new StringBuilder("{\"posts\":{");
        for (int n = 1; n <= count; n++) {
            json.append(n > 1 ? "," : "").append("\"post").append(n).append("\":{\"link\":\"").append(link(n)).append("\"}");
        }
        File file = File.createTempFile("database", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.append("}}").toString().getBytes("UTF-8"));
        System.setProperty("firebase.database.file", file.getPath());
    }

    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
