/*
 * Runs an embedded Jetty server whose single servlet, mapped at the root path, passes speech
 * requests to QuizAppSpeechlet. start returns the running server so tests can find its port and
 * stop it; main blocks on it.
 */
package app;

import com.amazon.speech.speechlet.servlet.SpeechletServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

// Setting (system property): port, 8080 by default
public class Main {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(System.getProperty("port", "8080"))).join();
    }

    public static Server start(int port) throws Exception {
        SpeechletServlet servlet = new SpeechletServlet();
        servlet.setSpeechlet(new QuizAppSpeechlet());

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(servlet), "/");

        // Port 0 makes Jetty bind any free port; the actual one is readable from the server's
        // connector.
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }
}
