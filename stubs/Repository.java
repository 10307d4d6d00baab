// Stand-in for a Maven repository manager's artifact-content service (?r=&g=&a=&v=&e=): serves
// ROOT/<r>/<g as folders>/<a>/<v>/<a>-<v>.<e>, v=LATEST from <latest> in its maven-metadata.xml, else 404.
// Run: java stubs/Repository.java PORT ROOT (prints the port; PORT 0 takes a free one).
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Repository {

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/service/local/artifact/maven/content", exchange -> {
            Map<String, String> q = new HashMap<>();
            for (String kv : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
            String a = q.get("a");
            Path dir = root.resolve(q.get("r")).resolve(q.get("g").replace('.', '/')).resolve(a);
            String v = q.get("v");
            // Only the literal LATEST is resolved here; RELEASE is used as a folder name, while
            // the real content service resolves it too.
            if ("LATEST".equals(v)) {
                Path meta = dir.resolve("maven-metadata.xml");
                Matcher m = Pattern.compile("<latest>(.*?)</latest>")
                    .matcher(Files.exists(meta) ? new String(Files.readAllBytes(meta), StandardCharsets.UTF_8) : "");
                v = m.find() ? m.group(1) : v;
            }
            // The name uses only a, v and e, so a classifier parameter (c), which the real service
            // accepts, is ignored.
            String name = a + "-" + v + "." + q.get("e");
            Path file = dir.resolve(v).resolve(name);
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Files.getLastModifiedTime(file).toInstant().atOffset(ZoneOffset.UTC)));
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }
}
