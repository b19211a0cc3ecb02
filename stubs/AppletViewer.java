/*
 * Stand-in for the browser page and its Java Plug-in that host the applet:
 * it hands the applet a stub whose context loads images with the AWT
 * Toolkit, shows it in a window and drives its life cycle. The page's
 * statements are printed by the JSObject stand-in. The jar leaves it out.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;

public class AppletViewer {

    public static void main(String[] args) {
	final ThinLincClientVerifier applet = new ThinLincClientVerifier();
	final Frame frame = new Frame("Client verifier");

	// Only getAppletContext and getImage are called; the rest answer null
	InvocationHandler page = (proxy, method, arguments) -> {
	    if (method.getName().equals("getAppletContext"))
		return proxy;
	    if (method.getName().equals("getImage"))
		return Toolkit.getDefaultToolkit().getImage((URL) arguments[0]);
	    return null;
	};
	// getDocumentBase and getCodeBase give null here; a browser gives the page's URLs.
	applet.setStub((AppletStub) Proxy.newProxyInstance(
	    AppletViewer.class.getClassLoader(),
	    new Class<?>[] { AppletStub.class, AppletContext.class }, page));

	frame.add(applet);
	frame.setSize(300, 320);
	frame.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    applet.stop();
		    applet.destroy();
		    frame.dispose();
		}
	    });
	applet.init();
	frame.setVisible(true);
	applet.start();
    }
}
