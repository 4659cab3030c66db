// Plays the part of the applet host (appletviewer, a browser plug-in), which can't be had here:
// creates the applet class named by the argument, puts it in a frame, calls init() and start()
// and shows the frame.
import java.applet.Applet;
import javax.swing.JFrame;

/**
 * Loading and casting happen before any window exists, so a missing argument, unknown class,
 * absent no-argument constructor or non-Applet class ends main with an exception; closing the
 * frame exits the JVM without calling stop() or destroy().
 */
public class AppletHost {
  public static void main(String[] args) throws Exception {
    Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    JFrame frame = new JFrame(args[0]);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.add(applet);
    applet.init();
    applet.start();
    frame.pack();
    frame.setVisible(true);
  }
}
