// Stand-in for the app's tile server, which can't be had here. It serves the roads of a small
// OpenStreetMap XML file in the binary formats that the app's Marshalling and TileManager read,
// and logs the GPS probes that the app uploads. Run it alone with the JDK:
//   java stubs/server/tileserver/TileServer.java [port] [map.osm]
package tileserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TileServer {
    private static final int TILE_SIZE = 500000;      // tile edge in units of 1e-7 degree
    private static final int LAT_MULTIPLIER = 100000; // tile id = lat tile * this + lon tile
    private static final int OFFSET_STEP = 10;        // node offsets count in steps of 10 units
    private static final int MAX_OFFSET = 0xFFFF * OFFSET_STEP; // farthest a node may lie from the base

    /** A road: its speed string as the app reads it, and its nodes as {ilat, ilon}. */
    private static class Road {
        final String speed;
        final List<int[]> nodes;

        Road(String speed, List<int[]> nodes) {
            this.speed = speed;
            this.nodes = nodes;
        }
    }

    private final List<Road> roads = new ArrayList<>();
    /** Every line logged so far. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;

    public TileServer(File map) throws Exception {
        final Element osm = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(map).getDocumentElement();
        final Map<String, int[]> nodes = new HashMap<>();
        final NodeList nodeList = osm.getElementsByTagName("node");
        for (int i = 0; i < nodeList.getLength(); i++) {
            final Element n = (Element) nodeList.item(i);
            nodes.put(n.getAttribute("id"), new int[] {units(n.getAttribute("lat")), units(n.getAttribute("lon"))});
        }
        final NodeList wayList = osm.getElementsByTagName("way");
        for (int i = 0; i < wayList.getLength(); i++) {
            final Element way = (Element) wayList.item(i);
            final Map<String, String> tags = new LinkedHashMap<>();
            final NodeList tagList = way.getElementsByTagName("tag");
            for (int j = 0; j < tagList.getLength(); j++) {
                final Element tag = (Element) tagList.item(j);
                tags.put(tag.getAttribute("k"), tag.getAttribute("v"));
            }
            if (!tags.containsKey("maxspeed")) {
                continue;
            }
            // The app strips a leading "o" for one-ways, and reads maxspeed:... tags after a "+".
            final StringBuilder speed = new StringBuilder("yes".equals(tags.get("oneway")) ? "o" : "");
            speed.append(tags.get("maxspeed"));
            for (Map.Entry<String, String> tag : tags.entrySet()) {
                if (tag.getKey().startsWith("maxspeed:")) {
                    speed.append('+').append(tag.getKey()).append('=').append(tag.getValue());
                }
            }
            final List<int[]> wayNodes = new ArrayList<>();
            final NodeList ndList = way.getElementsByTagName("nd");
            for (int j = 0; j < ndList.getLength(); j++) {
                wayNodes.add(nodes.get(((Element) ndList.item(j)).getAttribute("ref")));
            }
            roads.add(new Road(speed.toString(), wayNodes));
        }
    }

    private static int units(String degrees) {
        return (int) Math.round(Double.parseDouble(degrees) * 1e7);
    }

    /** The tile's south-west corner as {ilat, ilon}. */
    private static int[] base(int tileId) {
        final int tileLat = (int) Math.round(tileId / (double) LAT_MULTIPLIER);
        return new int[] {tileLat * TILE_SIZE, (tileId - LAT_MULTIPLIER * tileLat) * TILE_SIZE};
    }

    /**
     * The tile as the app's TileManager reads it, little-endian: the speed dictionary, then each
     * road that passes through the tile, cut to the parts whose offsets fit in a u16. A segment
     * that leaves that range is cut where it does, and the point on the edge becomes a node.
     */
    byte[] tileData(int tileId) {
        final int[] base = base(tileId);
        final List<String> speeds = new ArrayList<>();
        final List<Road> parts = new ArrayList<>();
        for (Road road : roads) {
            boolean inTile = false;
            for (int i = 1; i < road.nodes.size(); i++) {
                inTile |= clip(road.nodes.get(i - 1), road.nodes.get(i), base, TILE_SIZE) != null;
            }
            if (!inTile) {
                continue;
            }
            List<int[]> run = null;
            for (int i = 1; i < road.nodes.size(); i++) {
                final int[] from = road.nodes.get(i - 1);
                final int[] to = road.nodes.get(i);
                final int[][] cut = clip(from, to, base, MAX_OFFSET);
                if (cut == null) {
                    run = null;
                    continue;
                }
                if (run == null || cut[0] != from) {
                    run = new ArrayList<>();
                    run.add(offset(cut[0], base));
                    parts.add(new Road(road.speed, run));
                }
                run.add(offset(cut[1], base));
                if (cut[1] != to) {
                    run = null;
                }
            }
            if (!speeds.contains(road.speed)) {
                speeds.add(road.speed);
            }
        }
        final ByteBuffer bb = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) speeds.size());
        for (String speed : speeds) {
            final byte[] utf8 = speed.getBytes(StandardCharsets.UTF_8);
            bb.putShort((short) utf8.length).put(utf8);
        }
        bb.putShort((short) parts.size());
        for (Road part : parts) {
            bb.put((byte) speeds.indexOf(part.speed)).putShort((short) part.nodes.size());
            for (int[] offset : part.nodes) {
                bb.putShort((short) offset[0]).putShort((short) offset[1]);
            }
        }
        return Arrays.copyOf(bb.array(), bb.position());
    }

    private static int[] offset(int[] node, int[] base) {
        return new int[] {(node[0] - base[0]) / OFFSET_STEP, (node[1] - base[1]) / OFFSET_STEP};
    }

    /**
     * The part of the segment from a to b that lies within size units north and east of the base,
     * as {start, end}, or null if none does. An end that lies outside is replaced by the point
     * where the segment crosses the edge of that square; an end that lies inside is kept as it is.
     */
    private static int[][] clip(int[] a, int[] b, int[] base, int size) {
        double t0 = 0;
        double t1 = 1;
        for (int k = 0; k < 2; k++) {
            final double d = b[k] - a[k];
            final double low = base[k] - a[k];
            final double high = base[k] + size - a[k];
            if (d == 0) {
                if (low > 0 || high < 0) {
                    return null;
                }
            } else {
                t0 = Math.max(t0, Math.min(low / d, high / d));
                t1 = Math.min(t1, Math.max(low / d, high / d));
            }
        }
        if (t0 >= t1) {
            return null;
        }
        return new int[][] {t0 == 0 ? a : along(a, b, t0, base, size), t1 == 1 ? b : along(a, b, t1, base, size)};
    }

    /** The point at t along the segment from a to b, kept within size units of the base. */
    private static int[] along(int[] a, int[] b, double t, int[] base, int size) {
        final int[] point = new int[2];
        for (int k = 0; k < 2; k++) {
            final long units = Math.round(a[k] + t * (b[k] - a[k]));
            point[k] = (int) Math.max(base[k], Math.min(base[k] + size, units));
        }
        return point;
    }

    static int hash(byte[] data) {
        final int hash = Arrays.hashCode(data);
        return hash == 0 ? 1 : hash;
    }

    /**
     * Answers a request as the app's Marshalling writes it: a record for each asked tile whose
     * hash differs from the one sent, and a count of the uploaded probes for each tile.
     */
    byte[] answer(byte[] request) {
        final ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        final ByteBuffer out = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
        in.get(); // version
        final int tileCount = in.get() & 0xFF;
        for (int i = 0; i < tileCount; i++) {
            final int tileId = in.getInt();
            final int sentHash = in.getInt();
            final byte[] data = tileData(tileId);
            final int hash = hash(data);
            if (hash != sentHash) {
                out.putInt(tileId).putInt(hash).putInt(data.length).put(data);
            }
            log("tile " + tileId + (hash != sentHash ? " sent, " + data.length + " bytes" : " is up to date"));
        }
        final Map<Integer, Integer> probes = new TreeMap<>();
        while (in.hasRemaining()) {
            in.getInt(); // the client's identity
            final int tileId = in.getInt();
            in.getLong(); // base time
            final int count = in.getShort() & 0xFFFF;
            in.position(in.position() + count * 9); // time, two offsets, speed, bearing, accuracy
            probes.merge(tileId, count, Integer::sum);
        }
        for (Map.Entry<Integer, Integer> p : probes.entrySet()) {
            log(p.getValue() + " probes for tile " + p.getKey());
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    private void log(String line) {
        log.add(line);
        System.out.println("TileServer: " + line);
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            final byte[] response;
            try (InputStream body = exchange.getRequestBody()) {
                final ByteArrayOutputStream request = new ByteArrayOutputStream();
                body.transferTo(request);
                response = answer(request.toByteArray());
            } catch (RuntimeException e) {
                log("bad request: " + e);
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, response.length == 0 ? -1 : response.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(response);
            }
        });
        http.start();
        log("listening on http://127.0.0.1:" + http.getAddress().getPort() + "/");
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        final File map = new File(args.length > 1 ? args[1] : "stubs/server/map.osm");
        new TileServer(map).start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }
}
