/*
 * Stand-in for the ads server and the offer-wall server, under /ads of the stub server. get_ads
 * answers a popup or a video ad (as a run sets adType and the close rule), AES-encrypted with the
 * ads SDK's own key the way Ads decrypts it; the offer wall is Blowfish-encrypted and hex-coded the
 * way NetService decodes it, after its sign parameter is checked. It draws the images and builds the
 * MP4 header of the video the ads name, and keeps the first-launch and install posts it is sent.
 */
package com.caldaza.stub;

import com.caldaza.ads.utils.EncryptionUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class AdServerStub {
    /** What get_ads answers: POPUP or VIDEO, with this many images, close rule and video length. */
    public static volatile String adType = "POPUP";
    public static volatile int imageCount = 2;
    public static volatile String closeType = "IMMEDIATE";
    public static volatile int closeSeconds = 1;
    public static volatile int videoSeconds = 3;
    /** The offer wall's first featured banner type: png or gif; a type ImageIO can't write gets a 500. */
    public static volatile String firstBanner = "png";
    /** While set, the offer-wall server closes each connection without an answer, as one that is down. */
    public static volatile boolean offerWallDown;

    public static void register(HttpServer server) {
        server.createContext("/ads/api/get_ads", AdServerStub::getAds);
        server.createContext("/ads/api/kelc5ol9cv", AdServerStub::offerWall);
        server.createContext("/ads/api/mnzx0jfo8c/ts1_locjwl40", exchange -> track(exchange, "ads/first_launch"));
        server.createContext("/ads/api/mnzx0jfo8c/114j5ni", exchange -> track(exchange, "ads/install"));
        server.createContext("/ads/img/", AdServerStub::image);
        server.createContext("/ads/video/", AdServerStub::video);
    }

    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/ads";
    }

    private static void getAds(HttpExchange exchange) {
        try {
            StubServer.keep("ads/get_ads", StubServer.fields(exchange));
            String ad = adJson(base(exchange));
            // the key comes from the SDK's own code at run time; with the first commit's KEYAES it is
            // no valid AES key length, so this fails (500) just as the client's decryption would
            Field field = EncryptionUtils.class.getDeclaredField("KEYAES");
            field.setAccessible(true);
            String key = EncryptionUtils.getKey((String) field.get(null));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            String data = Base64.getEncoder().encodeToString(cipher.doFinal(ad.getBytes(StandardCharsets.UTF_8)));
            StubServer.send(exchange, 200, "{\"data\":\"" + data + "\"}");
        } catch (Exception e) {
            e.printStackTrace();
            fail(exchange);
        }
    }

    /** The ad get_ads answers, before encryption; base is this server's /ads address. */
    public static String adJson(String base) {
        StringBuilder images = new StringBuilder();
        for (int i = 0; i < imageCount; i++) {
            images.append(i == 0 ? "" : ",").append("{\"img_source\":\"").append(base).append("/img/popup").append(i)
                    .append(".png\",\"link\":\"http://game.example/offer").append(i).append("\"}");
        }
        return "{\"type\":\"" + adType + "\",\"image\":[" + images + "],"
                + "\"video\":{\"240p\":\"" + base + "/video/" + videoSeconds + ".mp4\"},"
                + "\"footer\":{\"enable\":1,\"stars\":4,\"logo\":\"" + base + "/img/logo.png\",\"title\":\"Game\","
                + "\"install_link\":\"http://game.example/install\"},"
                + "\"close\":{\"type\":\"" + closeType + "\",\"number_second\":" + closeSeconds + "}}";
    }

    private static void offerWall(HttpExchange exchange) {
        try {
            Map<String, String> fields = StubServer.fields(exchange);
            StubServer.keep("ads/offerwall", fields);
            if (offerWallDown) {
                exchange.close();
                return;
            }
            String base = base(exchange);
            String json;
            if (!sign(exchange).equals(fields.get("sign"))) {
                json = "{\"status\":0,\"error\":\"wrong sign\"}";
            } else {
                StringBuilder featured = new StringBuilder();
                StringBuilder items = new StringBuilder();
                for (int i = 0; i < 4; i++) {
                    String item = "{\"name\":\"Game " + i + "\",\"package_name\":\"com.game.offer" + i + "\","
                            + "\"open_url\":\"http://game.example/open" + i + "\",\"banner_url\":\"" + base + "/img/banner" + i + "." + (i == 0 ? firstBanner : "png") + "\","
                            + "\"app_icon_url\":\"" + base + "/img/icon" + i + ".png\",\"count_downloaded\":\"" + (i * 6000) + "\","
                            + "\"coin\":" + (i % 2 * 50) + "}";
                    items.append(i == 0 ? "" : ",").append(item);
                    if (i < 2) {
                        featured.append(i == 0 ? "" : ",").append(item);
                    }
                }
                json = "{\"status\":1,\"auto_slide_time\":3000,\"featured\":[" + featured + "],\"items\":[" + items + "]}";
            }
            // Blowfish without padding: the JSON is filled up with spaces to whole blocks
            byte[] plain = json.getBytes(StandardCharsets.UTF_8);
            byte[] padded = new byte[(plain.length + 7) / 8 * 8];
            java.util.Arrays.fill(padded, (byte) ' ');
            System.arraycopy(plain, 0, padded, 0, plain.length);
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(signKey().getBytes(StandardCharsets.UTF_8), "Blowfish"));
            String text = Base64.getEncoder().encodeToString(cipher.doFinal(padded));
            StringBuilder hex = new StringBuilder();
            for (char c : text.toCharArray()) {
                hex.append(String.format("%02x", (int) c));
            }
            StubServer.send(exchange, 200, "text/plain", hex.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            e.printStackTrace();
            fail(exchange);
        }
    }

    private static String signKey() throws Exception {
        Field field = EncryptionUtils.class.getDeclaredField("KEY");
        field.setAccessible(true);
        return (String) field.get(null);
    }

    /** The sign the client must send: SHA-256 over what its headers tell, then the SDK's key. */
    private static String sign(HttpExchange exchange) throws Exception {
        String raw = header(exchange, "mars-advertising-id") + header(exchange, "mars-resolution")
                + header(exchange, "X-Request") + header(exchange, "mars-os") + header(exchange, "mars-network-type")
                + header(exchange, "mars-lang") + signKey();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(raw.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? (name.equals("X-Request") ? "null" : "") : value;
    }

    private static void track(HttpExchange exchange, String what) {
        try {
            Map<String, String> fields = StubServer.fields(exchange);
            fields.put("method", exchange.getRequestMethod());
            fields.put("app_key", header(exchange, "X-Request"));
            fields.put("advertising_id", header(exchange, "mars-advertising-id"));
            StubServer.keep(what, fields);
            StubServer.send(exchange, 200, "{\"status\":1}");
        } catch (Exception e) {
            e.printStackTrace();
            fail(exchange);
        }
    }

    /** An image of one colour, of the path's type: banners 600x300, icons and logos 64x64, popup images 600x400. */
    private static void image(HttpExchange exchange) {
        try {
            String name = exchange.getRequestURI().getPath();
            int width = name.contains("icon") || name.contains("logo") ? 64 : 600;
            int height = width == 64 ? 64 : name.contains("banner") ? 300 : 400;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color(Math.abs(name.hashCode()) % 0xffffff));
            g.fillRect(0, 0, width, height);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String type = name.substring(name.lastIndexOf('.') + 1);
            if (!ImageIO.write(image, type, out)) {
                fail(exchange);
                return;
            }
            StubServer.send(exchange, 200, "image/" + type, out.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            fail(exchange);
        }
    }

    /** An MP4 head (ftyp, moov/mvhd) whose movie header says the length the path names in seconds. */
    private static void video(HttpExchange exchange) {
        try {
            String name = exchange.getRequestURI().getPath();
            int seconds = Integer.parseInt(name.substring(name.lastIndexOf('/') + 1, name.indexOf(".mp4")));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeInt(8 + 108);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(1000);
            out.writeInt(seconds * 1000);
            out.write(new byte[108 - 28]);
            StubServer.send(exchange, 200, "video/mp4", bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            fail(exchange);
        }
    }

    private static void fail(HttpExchange exchange) {
        try {
            StubServer.send(exchange, 500, "{\"status\":0}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
