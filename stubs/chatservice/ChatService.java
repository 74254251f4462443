/*
 * Stand-in for the chat service's login API (api.chatservice.example), used only to run the app here.
 * It serves /manuadmin/api/api.php over HTTPS on 127.0.0.1:443 with the build's keystore
 * (target/chatservice.jks, the tests' trust store) and answers cmd=logincheck from the accounts it is given.
 */
package chatservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChatService
{
    private final HttpsServer server;
    private final Map<String,String> accounts;
    private final String domain;

    public ChatService(Map<String,String> accounts, String domain) throws Exception
    {
        this.accounts = accounts;
        this.domain = domain;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/manuadmin/api/api.php", this::handle);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        Map<String,String> query = new HashMap<>();
        for(String pair : exchange.getRequestURI().getRawQuery().split("&"))
        {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String answer;
        if(!"logincheck".equals(query.get("cmd")))
            answer = "{\"error\":1}";
        else if(query.get("password") != null && query.get("password").equals(accounts.get(query.get("username"))))
            answer = "{\"error\":0,\"session\":\"" + UUID.randomUUID().toString().replace("-", "") + "\",\"domain\":\"" + domain + "\"}";
        else
            answer = "{\"error\":5}";
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
