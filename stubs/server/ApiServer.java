/*
 * Stand-in for the app's web APIs (matchpoll.example and sports.example), which can't be had here.
 * Plain JDK: java stubs/server/ApiServer.java <port> <data folder>. The app reaches it as its HTTP
 * proxy, so request lines come in absolute form, a query's spaces and quotes raw. It reads the data
 * folder's matches.txt and news.txt (one item a line, as README.md tells) at each request, and the
 * pictures that they name. Votes are kept in memory while it runs.
 */
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers one HTTP request per connection, each on its own thread; the only state the threads
 * share is the vote list and the data folder, which main sets before any connection is accepted.
 */
public class ApiServer {
    /**
     * Each vote is a map of the four vote.php fields. Connection threads run at once, so every
     * read or write synchronizes on this list.
     */
    static final List<Map<String, String>> votes = new ArrayList<>();
    static Path data;

    public static void main(String[] args) throws IOException {
        data = Paths.get(args[1]);
        // Listens on loopback only, with a backlog of 50, on the port given as the first argument.
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        // main returns right after starting this thread, and the process keeps running because the
        // thread is not a daemon. An IOException from accept ends the loop, and no further
        // connections are taken.
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    static void serve(Socket socket) {
        // The socket is closed after one answer, which matches the Connection: close header that
        // send writes.
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            // "GET http://host/API/match.php?Date= 'Dec 17,Thu' HTTP/1.1": the target is all between
            String line = readLine(in);
            // lastIndexOf finds the space before the protocol, so spaces inside the query survive.
            // The regex then removes the scheme and host, leaving for example
            // "/API/match.php?Date= 'Dec 17,Thu'".
            String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' ')).replaceFirst("^http://[^/]*", "");
            int length = 0;
            // Headers are read up to the blank line, and only Content-Length is kept. The prefix
            // "content-length:" is 15 characters long. With no such header the body is read as 0
            // bytes.
            for (String header; !(header = readLine(in)).isEmpty(); ) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            int query = target.indexOf('?');
            Map<String, String> params = parse(query < 0 ? "" : target.substring(query + 1));
            // Body fields are added after the query fields, so a form field replaces a query field
            // that has the same name.
            params.putAll(parse(new String(in.readNBytes(length), UTF_8)));
            String path = query < 0 ? target : target.substring(0, query);
            // Builds a key such as "POST /API/vote.php", with the method and the path but no
            // query.
            answer(socket.getOutputStream(), line.substring(0, line.indexOf(' ')) + " " + path, params);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    static void answer(OutputStream out, String request, Map<String, String> params) throws IOException {
        List<String> objects = new ArrayList<>();
        // Uses the last path segment, so both "/API/image/a.png" and "/API/news_image/a.png" map
        // to the file a.png in the data folder.
        Path picture = data.resolve(request.substring(request.lastIndexOf('/') + 1));
        if (request.equals("GET /API/match.php")) {
            for (String[] match : rows("matches.txt")) {
                // Each match row is date|team1|team2|points1|points2. The date must equal the
                // parsed Date exactly, with no trimming done here.
                if (match[0].equals(params.get("Date"))) {
                    objects.add(json("Team_1", match[1], "Team_2", match[2], "P_Team_1", match[3], "P_Team_2", match[4]));
                }
            }
        } else if (request.equals("GET /API/news.php")) {
            for (String[] item : rows("news.txt")) {
                objects.add(json("Title", item[0], "Image", item[1]));
            }
        } else if (request.equals("GET /API/duplicate_vote.php")) {
            synchronized (votes) {
                for (Map<String, String> vote : votes) {
                    // Returns every stored vote for that date, repeated votes included, each as an
                    // object holding all four fields.
                    if (vote.get("date_of_match").equals(params.get("date_of_match"))) {
                        List<String> pairs = new ArrayList<>();
                        vote.forEach((key, value) -> Collections.addAll(pairs, key, value));
                        objects.add(json(pairs.toArray(new String[0])));
                    }
                }
            }
        } else if (request.equals("POST /API/vote.php")) {
            // LinkedHashMap keeps this field order for duplicate_vote.php. A field that was not
            // sent is stored as null.
            Map<String, String> vote = new LinkedHashMap<>();
            for (String field : new String[] {"C_number", "date_of_match", "Team_name", "Match_time"}) {
                vote.put(field, params.get(field));
            }
            synchronized (votes) {
                votes.add(vote);
            }
            send(out, "200 OK", "text/plain; charset=utf-8", ("Vote recorded: " + vote.get("Team_name") + " by " + vote.get("C_number")
                    + " on " + vote.get("date_of_match") + " at " + vote.get("Match_time")).getBytes(UTF_8));
            return;
        } else if (request.matches("GET /API/(news_)?image/[^/]+") && Files.isRegularFile(picture)) {
            send(out, "200 OK", "image/png", Files.readAllBytes(picture));
            return;
        } else {
            send(out, "404 Not Found", "text/plain", "Not found".getBytes(UTF_8));
            return;
        }
        // Match, news and duplicate_vote results all end here. When nothing matches, the reply is
        // "[]".
        send(out, "200 OK", "application/json; charset=utf-8", ("[" + String.join(",", objects) + "]").getBytes(UTF_8));
    }

    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file), UTF_8)) {
            if (!line.isBlank()) {
                // Splits on a literal pipe. Trailing empty fields are dropped by split.
                rows.add(line.split("\\|"));
            }
        }
        return rows;
    }

    /** Query or form fields, decoded; the spaces and quotes that Poll puts around a date are dropped. */
    static Map<String, String> parse(String fields) {
        Map<String, String> params = new HashMap<>();
        for (String field : fields.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                // Example: "Date=+%27Dec+17%2CThu%27" decodes to " 'Dec 17,Thu'". trim then gives
                // "'Dec 17,Thu'", and one leading and one trailing quote are stripped to leave
                // "Dec 17,Thu". Fields without '=' are skipped, and a later duplicate wins.
                params.put(pair[0], URLDecoder.decode(pair[1], UTF_8).trim().replaceAll("^'|'$", ""));
            }
        }
        return params;
    }

    static String json(String... pairs) {
        StringJoiner object = new StringJoiner(",", "{", "}");
        for (int i = 0; i < pairs.length; i += 2) {
            object.add(quote(pairs[i]) + ":" + quote(pairs[i + 1]));
        }
        return object.toString();
    }

    static String quote(String text) {
        // String.valueOf turns null into the text null. Only backslashes and double quotes are
        // escaped.
        return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads bytes up to LF or the end of the stream and drops CRs. At the end of the stream it
        // returns an empty line, which ends the header loop.
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(UTF_8);
    }

    static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
        out.write(body);
    }
}
