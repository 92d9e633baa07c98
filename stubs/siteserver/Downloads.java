/*
 * Part of the site server stand-in (see SiteServer): the app's site server cannot be had here, so
 * this small replacement makes the downloadable files of the data file, a one-page PDF from a
 * file's title and lines and an iCalendar file from the site's events.
 */
package siteserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

class Downloads {

    static final DateTimeFormatter ICS_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    /** A one-page PDF with the title and the lines. */
    static byte[] pdf(String title, List<String> lines) {
        StringBuilder text = new StringBuilder("BT\n/F1 20 Tf\n72 720 Td\n(").append(pdfText(title)).append(") Tj\n/F1 12 Tf\n");
        for (String line : lines) {
            text.append("0 -24 Td\n(").append(pdfText(line)).append(") Tj\n");
        }
        text.append("ET\n");
        byte[] stream = text.toString().getBytes(StandardCharsets.ISO_8859_1);

        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                + " /Resources << /Font << /F1 5 0 R >> >> >>");
        objects.add("<< /Length " + stream.length + " >>\nstream\n" + new String(stream, StandardCharsets.ISO_8859_1) + "endstream");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        objects.add("<< /Title (" + pdfText(title) + ") /Producer (Site server stand-in) >>");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Info ")
                .append(objects.size()).append(" 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    static String pdfText(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 32 || c > 126) {
                sb.append('?');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    /** An iCalendar file of the events; hrefs of events are resolved by the server. */
    static byte[] ics(SiteServer server, SiteServer.Site site, String calendarName, long stamp) {
        StringBuilder sb = new StringBuilder();
        line(sb, "BEGIN:VCALENDAR");
        line(sb, "VERSION:2.0");
        line(sb, "PRODID:-//Site server stand-in//" + site.id + "//EN");
        line(sb, "CALSCALE:GREGORIAN");
        line(sb, "X-WR-CALNAME:" + icsText(calendarName));
        for (JsonNode event : site.node.path("events")) {
            line(sb, "BEGIN:VEVENT");
            line(sb, "UID:" + event.path("uid").asText() + "@" + server.host);
            line(sb, "DTSTAMP:" + ICS_TIME.format(Instant.ofEpochMilli(stamp)));
            line(sb, "DTSTART:" + ICS_TIME.format(Instant.parse(event.path("start").asText())));
            if (event.has("end")) {
                line(sb, "DTEND:" + ICS_TIME.format(Instant.parse(event.path("end").asText())));
            }
            line(sb, "SUMMARY:" + icsText(event.path("title").asText()));
            if (event.has("location")) {
                line(sb, "LOCATION:" + icsText(event.path("location").asText()));
            }
            if (event.has("description")) {
                line(sb, "DESCRIPTION:" + icsText(event.path("description").asText()));
            }
            if (event.has("href")) {
                line(sb, "URL:" + server.href(site, event.path("href").asText()));
            }
            line(sb, "END:VEVENT");
        }
        line(sb, "END:VCALENDAR");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void line(StringBuilder sb, String line) {
        sb.append(line).append("\r\n");
    }

    static String icsText(String s) {
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }

    /** Seconds since the epoch of an ISO time of the data file (the calendar bridge command's unit). */
    static long seconds(String isoTime) {
        return Instant.parse(isoTime).getEpochSecond();
    }
}
