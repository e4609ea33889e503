// Stand-in for the CRM server that the crm link names: java stubs/CrmServer.java PORT
// It takes the multipart registration form, keeps and prints each registration, and answers
// the JSON that CrmResponse reads: successful when the form carries an app token.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CrmServer {
    private static final List<Map<String, String>> registrations = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new LinkedHashMap<>();
            if (type.contains("boundary=")) {
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                for (String part : body.split(Pattern.quote(boundary))) {
                    int value = part.indexOf("\r\n\r\n");
                    int name = part.indexOf("name=\"") + 6;
                    if (value > 0 && name > 5 && name < value) {
                        form.put(part.substring(name, part.indexOf('"', name)), part.substring(value + 4, part.length() - 2));
                    }
                }
            }
            registrations.add(form);
            System.out.println("registration " + registrations.size() + " at " + exchange.getRequestURI() + ": " + form);
            String token = form.get("app_token");
            byte[] answer = ("{\"success\":" + (token != null && !token.isEmpty()) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("CRM stand-in on http://127.0.0.1:" + args[0] + "/");
    }
}
