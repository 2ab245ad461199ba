/*
 * A stand-in for the game's online server, which cannot be had: it answers the requests of
 * PacketBuffer's network calls and RequestQueue, and keeps what it is sent while it runs.
 *
 *     java stubs/GameServer.java [port] [recommended game URL ...]
 *
 * Port 18642 by default, on 127.0.0.1 (game.jad's Online-Server points there). Every request is a
 * POST: a byte kind (1), a UTF command and, but for "M7RecommendGame", an int id and the UTF
 * value and param. Every answer starts with an int status.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameServer {
    private int nicknames;
    private final Set<String> registered = new HashSet<>();
    private final List<Integer> scores = new ArrayList<>();
    private final Map<Integer, Integer> values = new HashMap<>();
    private final List<String> games;

    GameServer(List<String> games) {
        this.games = games;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18642;
        List<String> games = new ArrayList<>(Arrays.asList(args).subList(Math.min(1, args.length), args.length));
        GameServer game = new GameServer(games);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", game::handle);
        server.start();
        System.out.println("Game server stand-in on http://127.0.0.1:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int code = 200;
        String command = "";
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            if (in.readByte() != 1) {
                code = 400;
            } else {
                command = in.readUTF();
                if (command.equals("M7RecommendGame")) {
                    recommend(out);
                } else {
                    code = answer(command, in.readInt(), in.readUTF(), in.readUTF(), out) ? 200 : 404;
                }
            }
        } catch (IOException e) {
            code = 400;
        }
        System.out.println(command + " " + code);
        exchange.sendResponseHeaders(code, code == 200 ? bytes.size() : -1);
        if (code == 200) {
            exchange.getResponseBody().write(bytes.toByteArray());
        }
        exchange.close();
    }

    private boolean answer(String command, int id, String value, String param, DataOutputStream out)
            throws IOException {
        switch (command) {
            case "nickname":
                String name = "Player" + ++nicknames;
                while (registered.contains(name)) {
                    name = "Player" + ++nicknames;
                }
                out.writeInt(1);
                out.writeUTF(name);
                return true;
            case "lookup":
                if (value.isEmpty() || registered.contains(value)) {
                    out.writeInt(0);
                    out.writeUTF(value.isEmpty() ? "No name" : value + " is taken");
                } else {
                    registered.add(value);
                    out.writeInt(1);
                    out.writeUTF(value + " is registered");
                }
                return true;
            case "tagged":
                scores.add(id);
                scores.sort((a, b) -> b - a);
                int rank = scores.indexOf(id) + 1;
                out.writeInt(rank);
                out.writeUTF("Score " + id + ": rank " + rank + " of " + scores.size() + ", best " + scores.get(0));
                return true;
            case "value":
                out.writeInt(values.merge(id, 1, Integer::sum));
                out.writeUTF("");
                return true;
            case "record":
                List<?> list = value.equals("scores") ? scores : value.equals("names") ? new ArrayList<>(registered) : null;
                if (list == null) {
                    out.writeInt(0);
                    return true;
                }
                int from = Math.min(Math.max(id, 0), list.size());
                List<?> part = list.subList(from, Math.min(list.size(), from + Integer.parseInt(param)));
                out.writeInt(1);
                out.writeInt(part.size());
                for (Object entry : part) {
                    out.writeUTF(String.valueOf(entry));
                }
                return true;
            default:
                return false;
        }
    }

    private void recommend(DataOutputStream out) throws IOException {
        out.writeInt(1);
        out.writeInt(games.size());
        for (String game : games) {
            out.writeUTF(game);
        }
    }
}
