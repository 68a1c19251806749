/*
 * Stands in for the applet's host, a browser's applet viewer, which no longer exists: it does the
 * host's part and no more, creating the applet and calling init() and start(). The applet then
 * opens the console window. Run it with the JDK's single-file launcher against the built classes:
 *   java -cp target/classes examples/AppletHost.java
 */
import com.garneno.smartcardconsole.SmartCardConsoleApplet;

public class AppletHost {
    public static void main(String[] args) {
        SmartCardConsoleApplet applet = new SmartCardConsoleApplet();
        applet.init();
        applet.start();
    }
}
