// Stand-in of the Amazon SNS endpoint, since SNS can't be had here: it takes the SDK's Publish call
// (a form-encoded POST with Action=Publish, PhoneNumber and Message), prints one line with the phone number
// and the message, and answers a PublishResponse with a fresh message id. Nothing is sent anywhere.
// Start: java stubs/SnsStub.java [port, 9911 by default]

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SnsStub {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 9911), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for(String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] parts = pair.split("=", 2);
                if(parts.length == 2)
                    form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }

            String body;
            int status;
            if("Publish".equals(form.get("Action"))) {
                System.out.println("SMS to " + form.get("PhoneNumber") + ": " + form.get("Message"));
                status = 200;
                body = "<PublishResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><PublishResult><MessageId>" +
                        UUID.randomUUID() + "</MessageId></PublishResult><ResponseMetadata><RequestId>" +
                        UUID.randomUUID() + "</RequestId></ResponseMetadata></PublishResponse>";
            } else {
                status = 400;
                body = "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidAction</Code><Message>Only Publish is served" +
                        "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
            }

            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(status, bytes.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("SNS stand-in listening on port " + server.getAddress().getPort());
    }
}
