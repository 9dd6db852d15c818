package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the two servers that the app talks to and that can't be reached here: the calendar
 * server (an ADE-style anonymous_cal.jsp that answers iCal) and the app's own resource server
 * (res/groupes.html, res/projectId). It answers on loopback from the files in stubs/data, for the
 * groups and weeks that each request names.
 * Start: java stubs/server/StubServer.java [port]
 */
public class StubServer {

    private static final DateTimeFormatter UTC =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    private final HttpServer http;
    private final Path data;

    public StubServer(int port, Path data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/res/groupes.html", ex -> answer(ex, 200, groupsHtml()));
        http.createContext("/res/projectId", ex -> answer(ex, 200, projectId() + "\n"));
        http.createContext("/jsp/custom/modules/plannings/anonymous_cal.jsp", this::calendar);
        http.start();
    }

    public String address() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        System.out.println(new StubServer(port, Paths.get("stubs/data")).address());
    }

    /** One checkbox per group: its value the group id, its label the name. */
    private String groupsHtml() throws IOException {
        StringBuilder html = new StringBuilder();
        for (String[] group : rows("groups.tsv"))
            html.append("<label><input type=\"checkbox\" value=\"").append(group[0]).append("\"> ")
                    .append(group[1]).append("</label><br>\n");
        return html.toString();
    }

    private String projectId() throws IOException {
        return Files.readString(data.resolve("projectId")).trim();
    }

    /** Every course of the named groups, once a week for nbWeeks weeks from this week's Monday. */
    private void calendar(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : ex.getRequestURI().getQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        if (!projectId().equals(query.get("projectId"))) {
            answer(ex, 404, "Projet inconnu\n");
            return;
        }
        List<String> groups = Arrays.asList(query.get("resources").split(","));
        int weeks = Integer.parseInt(query.get("nbWeeks"));
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n");
        for (String[] c : rows("courses.tsv")) {
            if (!groups.contains(c[0]))
                continue;
            for (int week = 0; week < weeks; week++) {
                LocalDate day = monday.plusWeeks(week).plusDays(Integer.parseInt(c[1]) - 1);
                ics.append("BEGIN:VEVENT\r\nDTSTART:").append(utc(day, c[2]))
                        .append("\r\nDTEND:").append(utc(day, c[3]))
                        .append("\r\nSUMMARY:").append(c[4])
                        .append("\r\nLOCATION:").append(c[5].replace(",", "\\,")).append("\r\n");
                // lines longer than 75 characters go on in lines that begin with a space
                String description = "DESCRIPTION:" + c[6];
                ics.append(description, 0, Math.min(75, description.length()));
                for (int i = 75; i < description.length(); i += 74)
                    ics.append("\r\n ").append(description, i, Math.min(i + 74, description.length()));
                ics.append("\r\nUID:").append(c[0]).append('-').append(day).append('-').append(c[2])
                        .append("\r\nEND:VEVENT\r\n");
            }
        }
        answer(ex, 200, ics.append("END:VCALENDAR\r\n").toString());
    }

    private static String utc(LocalDate day, String localTime) {
        return UTC.format(day.atTime(LocalTime.parse(localTime)).atZone(ZoneId.systemDefault()));
    }

    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file)))
            if (!line.isEmpty() && !line.startsWith("#"))
                rows.add(line.split("\t"));
        return rows;
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
