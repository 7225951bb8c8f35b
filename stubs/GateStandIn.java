/*
 * Stand-in for Xoz Racing's online gate (RacingCanvas.serverUrl), the game's server
 * that sells credits to a phone number. It is not the real gate: it reads the request
 * ScoreSubmitter sends (HTTP POST: writeUTF(build tag), writeUTF(phone number)) and
 * answers writeInt(credit change), writeUTF(message). As a billing stand-in it answers
 * unpaid: change 0. Only a test's own call to grant() makes it give credits.
 * The game reaches it through the JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); its URL stays as written.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GateStandIn implements HttpHandler {
    private final HttpServer server;
    private final Hashtable grants = new Hashtable();

    private GateStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static GateStandIn start(int port) throws IOException {
        return new GateStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** For tests only: the next request from this number is paid and gets these credits. */
    public void grant(String phone, int credits) {
        grants.put(phone, Integer.valueOf(credits));
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        in.readUTF();
        String phone = in.readUTF();
        Integer granted = (Integer) grants.remove(phone);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (granted != null) {
            out.writeInt(granted.intValue());
            out.writeUTF("号码" + phone + "已付款，获得" + granted + "积分。");
        } else {
            out.writeInt(0);
            out.writeUTF("号码" + phone + "尚未付款，没有获得积分。");
        }
        exchange.sendResponseHeaders(200, bytes.size());
        OutputStream body = exchange.getResponseBody();
        body.write(bytes.toByteArray());
        body.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        start(port);
        System.out.println("Gate stand-in on 127.0.0.1:" + port + " (answers unpaid)");
    }
}
