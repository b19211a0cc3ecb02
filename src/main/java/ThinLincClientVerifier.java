/*
 * Runs a browser applet that repeatedly checks whether a client handler is installed and shows the
 * result in a status label and in the host page's form buttons. init builds the label, picks the
 * page's default installer by OS name, and starts a timer thread that stays paused until start()
 * is called. Each cycle of runWork calls checkClient, which either runs the platform probe in
 * knownPlatform or reports an unknown platform, then repaints and sleeps two seconds. start and
 * stop toggle the pause through pauseLock, and destroy ends the loop. The state field is written
 * by the timer thread and read by update, and it indexes the text array.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import netscape.javascript.JSObject;

public class ThinLincClientVerifier extends Applet {

    private Image image;
    /**
     * Indexed by state: 0 checking, 1 found, 2 missing, 3 unknown platform.
     */
    private String text[];
    private Label statuslabel;
    /**
     * Volatile because the timer thread writes it while the AWT thread reads it in update.
     */
    private volatile int state;
    /**
     * Result of the previous probe, compared with each new result so the page buttons are
     * rewritten only on a change.
     */
    private boolean last_installed = false;

    private Thread timerThread;
    private volatile boolean noStopRequested;
    /**
     * Guarded by pauseLock.
     */
    private boolean paused;

    private final Object pauseLock = new Object();

    public void init() {

	text = new String[4];
	statuslabel = new Label();
	statuslabel.setFont(new Font("Dialog", Font.BOLD, 13));
	statuslabel.setAlignment(Label.CENTER);
	setLayout(new BorderLayout());
	add("South", statuslabel);

	// load Image
	image = getImage (getClass().getResource("tlclient_255.png"));

	// init texts
	text[0] = new String("Checking for ThinLinc Client...");
	text[1] = new String("Client is OK, press button to continue");
	text[2] = new String("Client not found, press button to install");
	text[3] = new String("Unknown platform, cannot verify");

	JSObject winurl = JSObject.getWindow(this);

 	// Set default installer - which is OS specific
	if (System.getProperty("os.name").startsWith("Linux")){
	    // Copies the page's linuxinstaller field into defaultinstaller; other operating systems
	    // besides Windows leave it untouched.
	    winurl.eval           ("document.verifyform.defaultinstaller.value=document.verifyform.linuxinstaller.value");
	}
 	if (System.getProperty("os.name").startsWith("Windows")){
	    winurl.eval           ("document.verifyform.defaultinstaller.value=document.verifyform.windowsinstaller.value");
	}

	startThread();
    }

    private void startThread() {
	// Starting paused means no probe runs until the browser calls start().
	paused = true;
	noStopRequested = true;
	Runnable r = new Runnable() {
		public void run() {
		    runWork();
		}
	    };
	timerThread = new Thread(r, "Timer");
	timerThread.start();
    }

    private void stopThread() {
	noStopRequested = false;
	// The interrupt wakes the thread out of pauseLock.wait or Thread.sleep, so the loop ends at
	// once instead of only at the next check of the flag.
	timerThread.interrupt();
    }

    private void runWork() {
	// Initial state
	state = 0;
	try {
	    while (noStopRequested) {
		waitWhilePaused();

		// Do work
		checkClient();

		repaint();
		Thread.sleep(2000);
	    }
	} catch (InterruptedException ex) {
	    // Restores the interrupt status that catching the exception cleared before the thread
	    // exits.
	    Thread.currentThread().interrupt();
	}
    }

    private void setPaused(boolean p) {
	synchronized(pauseLock) {
	    // Notifies only on a real change, waking any thread blocked in waitWhilePaused.
	    if (paused != p) {
		paused = p;
		pauseLock.notifyAll();
	    }
	}
    }

    private void waitWhilePaused() throws InterruptedException{
	synchronized(pauseLock) {
	    // Rechecks in a loop so a spurious wakeup cannot resume work while still paused.
	    while (paused) {
		pauseLock.wait();
	    }
	}
    }


    public void paint (Graphics g) {
	// Delegates to update so both paint paths draw the image and refresh the label.
	update(g);
    }
    public void update (Graphics g) {
	// get applet window size
	int appletSizeX=getWidth();
	int appletSizeY=getHeight();

	// calculate image position and show image
	int imageX = (appletSizeX-image.getWidth(this))/2;
	int imageY = (appletSizeY-image.getHeight(this))/2;
	g.drawImage (image, imageX, imageY, this);

	// Show Text and request status
	statuslabel.setText(text[state]);
    }

    public void start() {
	setPaused(false);
    }
    public void stop() {
	setPaused(true);
    }

    public void destroy() {
	stopThread();
	image.flush();
        image = null;
        text = null;
    }

    /**
     * Extracts a bundled probe into a temp file, runs it, and derives whether the client is
     * installed. On Windows a zero exit status means installed. Elsewhere it runs xdg-mime through
     * /bin/sh to query the default handler for a MIME type.
     */
    public void knownPlatform() throws Exception{
	// Check which TLClient has been installed
	File tmpexe = null;
	String getDefaultHandlerCommand[] = null;
	String getDefaultHandlerExe = null;

        boolean installed = false;

	if (System.getProperty("os.name").startsWith("Windows")){
	    getDefaultHandlerExe = "tlclient-verify.exe";

	    // Extract internal exe to filesystem
	    tmpexe = File.createTempFile("tlclient", ".exe");

            getDefaultHandlerCommand = new String[] {
                tmpexe.getAbsolutePath()
            };
	} else {
	    getDefaultHandlerExe = "xdg-mime";

	    // Extract xdg-mime script to filesystem
	    tmpexe = File.createTempFile("xdgmime", ".sh");

            getDefaultHandlerCommand = new String[] {
                "/bin/sh", tmpexe.getAbsolutePath(), "query", "default",
                "application/vnd.cendio.thinlinc.clientconf"
            };
	}

	InputStream    is  = this.getClass().getResourceAsStream(getDefaultHandlerExe);
	FileOutputStream fos = new  FileOutputStream (tmpexe);
	byte[] buffer = new byte[ 1024 ];
	// Copies the resource in 1024-byte chunks until read returns -1 at end of stream.
	for(int readnum; (readnum = is.read(buffer)) > 0; )
	    fos.write(buffer, 0, readnum);
	is.close();
	fos.close();

	// Get default handler
	String defaulthandler;
	Runtime r = Runtime.getRuntime();

	try {
	Process p = r.exec (getDefaultHandlerCommand);

	if (System.getProperty("os.name").startsWith("Windows")) {
            int status = p.waitFor();
            installed = (status == 0);
	} else {
            BufferedReader output = new BufferedReader(new
                InputStreamReader(p.getInputStream()));

            // Any output line, even an empty one, counts as installed; no output means no default
            // handler is registered.
            while ((defaulthandler = output.readLine()) != null) {
                installed = true;
            }
            output.close();
	}
	} finally {
	// Remove temporary (exe)
	tmpexe.delete();
	}

	// Set class variable
	// Will only post message when state changes or it is the first time
        if ((state == 0) || (installed != last_installed)) {
            // On the first probe state is still 0, so the result always posts. Later, for example,
            // a result that stays true keeps state 1 and skips this block.
            last_installed = installed;
            JSObject winurl = JSObject.getWindow(this);
            if (installed) {
                state = 1;
                repaint();
                winurl.eval
            ("document.verifyform.verifysubmit.disabled=false");
                winurl.eval
            ("document.verifyform.installbutton.disabled=true");
            } else {
                // Create a marker file signalling that the client is missing
                File f = new File(System.getProperty("java.io.tmpdir"),
                                  "cendio.thinlinc.client.verifier.1384443208");

                try {
                    f.createNewFile();
                } catch (IOException e) {
                    // Ignore; the marker file is optional
                }

                state = 2;
                repaint();
                winurl.eval
            ("document.verifyform.verifysubmit.disabled=true");
                winurl.eval
            ("document.verifyform.installbutton.disabled=false");
            }
        }
    }

    /**
     * Exceptions from the probe or page calls are printed and swallowed here, so the timer loop
     * keeps running.
     */
    public void checkClient () {
	try {
            // Determine, which platform are we on?
            if (System.getProperty("os.name").startsWith("Linux") ||
                System.getProperty("os.name").startsWith("Windows")){
		knownPlatform();
            } else{
		// Unknown platform
		state = 3;
		repaint();

		// On an unknown platform both buttons are enabled because the handler cannot be checked.
		JSObject winurl = JSObject.getWindow(this);

		// Enable verify button
		winurl.eval ("document.verifyform.verifysubmit.disabled=false");

		// Enable immediate install button
		winurl.eval ("document.verifyform.installbutton.disabled=false");
            }
	} catch (Exception e) {
	    System.out.println("Exception e = " + e);
	    e.printStackTrace();
	}
    }
}
