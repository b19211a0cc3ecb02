import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ThinLincClientVerifierTest {

    private static final String SUBMIT_ON = "document.verifyform.verifysubmit.disabled=false\n";
    private static final String SUBMIT_OFF = "document.verifyform.verifysubmit.disabled=true\n";
    private static final String INSTALL_ON = "document.verifyform.installbutton.disabled=false\n";
    private static final String INSTALL_OFF = "document.verifyform.installbutton.disabled=true\n";

    private final PrintStream console = System.out;
    private final ByteArrayOutputStream page = new ByteArrayOutputStream();
    private final File desktopEntry = new File(System.getenv("XDG_DATA_HOME"), "applications/tlclient.desktop");

    @Before
    public void capturePage() {
	// Deleting the entry first makes every test start with the client absent.
	desktopEntry.delete();
	System.setOut(new PrintStream(page, true));
    }

    @After
    public void restoreConsole() {
	System.setOut(console);
    }

    // What the page was told since the last call
    private String posted() {
	String statements = page.toString();
	// Resetting means a check that changes nothing yields an empty string.
	page.reset();
	return statements;
    }

    @Test
    public void linuxCheckPostsWhenTheAnswerChanges() throws Exception {
	File marker = new File(System.getProperty("java.io.tmpdir"), "cendio.thinlinc.client.verifier.1384443208");
	marker.delete();
	ThinLincClientVerifier applet = new ThinLincClientVerifier();

	applet.checkClient();
	assertEquals(SUBMIT_OFF + INSTALL_ON, posted());
	assertTrue(marker.exists());

	// An entry claiming the client's MIME type makes the next check find the client and swap both
	// buttons.
	desktopEntry.getParentFile().mkdirs();
	FileWriter entry = new FileWriter(desktopEntry);
	entry.write("[Desktop Entry]\nType=Application\nName=Client\nExec=tlclient %f\n"
		    + "MimeType=application/vnd.cendio.thinlinc.clientconf;\n");
	entry.close();
	applet.checkClient();
	assertEquals(SUBMIT_ON + INSTALL_OFF, posted());

	// The state is unchanged, so nothing is posted; statements are sent only when the answer
	// changes.
	applet.checkClient();
	assertEquals("", posted());
    }

    @Test
    public void unknownPlatformEnablesBothButtons() {
	String os = System.getProperty("os.name");
	System.setProperty("os.name", "SunOS");
	try {
	    new ThinLincClientVerifier().checkClient();
	} finally {
	    // Restored in finally, so later tests see the real platform even if the check throws.
	    System.setProperty("os.name", os);
	}
	assertEquals(SUBMIT_ON + INSTALL_ON, posted());
    }

    @Test
    public void viewerShowsTheAnswerAndClosingEndsTheTimer() throws Exception {
	AppletViewer.main(new String[0]);
	Frame frame = Frame.getFrames()[0];
	Label status = (Label) ((ThinLincClientVerifier) frame.getComponent(0)).getComponent(0);
	// Polls at most 100 times at 100 ms, about ten seconds, for the asynchronous status text.
	for (int i = 0; i < 100 && !"Client not found, press button to install".equals(status.getText()); i++)
	    Thread.sleep(100);
	assertEquals("Client not found, press button to install", status.getText());
	assertTrue(posted().startsWith("document.verifyform.defaultinstaller.value=document.verifyform.linuxinstaller.value\n"));

	Thread timer = null;
	for (Thread thread : Thread.getAllStackTraces().keySet())
	    if (thread.getName().equals("Timer"))
		timer = thread;
	// Closing runs the viewer's windowClosing, which stops and destroys the applet; the thread
	// named Timer must then end within the join's ten seconds.
	Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
	timer.join(10000);
	assertFalse(timer.isAlive());
    }
}
