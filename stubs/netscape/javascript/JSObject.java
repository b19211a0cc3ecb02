/*
 * Stand-in for LiveConnect's JSObject, which the browser's Java Plug-in
 * (its plugin.jar) lends an applet to reach the page's JavaScript. No
 * registry serves it. Here the window object prints each statement it is
 * given, on a line of its own, to standard output. The jar leaves it out.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
	return new JSObject();
    }

    public Object eval(String statement) {
	System.out.println(statement);
	// Always null here; a browser returns the script's result.
	return null;
    }
}
