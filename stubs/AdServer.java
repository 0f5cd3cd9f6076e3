// Stand-in for the ad server, not the real one: java stubs/AdServer.java [port] [folder]. Answers placement=P
// with the folder's P.json (else an empty body), any other path with that file, else 404; prints each query.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;

public class AdServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/ads");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println(exchange.getRequestURI().getPath() + " " + query);
            String placement = query != null && query.matches("(.*&)?placement=.*")
                    ? URLDecoder.decode(query.replaceAll("(.*&)?placement=([^&]*).*", "$2"), "UTF-8") : null;
            Path file = folder.resolve(placement != null ? placement + ".json" : exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(placement != null || Files.isRegularFile(file) ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("ad server stand-in on http://127.0.0.1:" + port + "/ serving " + folder);
    }
}
