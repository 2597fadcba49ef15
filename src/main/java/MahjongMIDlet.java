import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: reads the settings from the JAD, shows the canvas and opens the link. */
public final class MahjongMIDlet extends MIDlet {

    public static MahjongMIDlet midlet;

    protected void startApp() {
        // startApp runs again after a pause; settings are read and the link opened only the first
        // time.
        if (midlet != null) return;
        midlet = this;
        // A connectMode that is not a number throws here, before the canvas is shown.
        Session.connectMode = Integer.parseInt(setting("connectMode", "1"));
        Session.path = setting("path", "game");
        // An empty setting still gives one empty host, since split keeps empty pieces.
        Session.httpHosts = Menus.split(setting("httpHosts", ""), ',');
        Session.socketHosts = Menus.split(setting("socketHosts", ""), ',');
        Session.sessionId = setting("sessionId", "");
        Session.gateway = setting("gateway", Session.gateway);
        // Only the exact text true, after trimming, turns relogin on.
        Session.config.reloginEnabled = "true".equals(setting("relogin", "false"));
        Display display = Display.getDisplay(this);
        display.setCurrent(new MahjongCanvas(display));
        connect();
    }

    private String setting(String name, String otherwise) {
        String value = getAppProperty(name);
        return value == null ? otherwise : value.trim();
    }

    /** Opens a new link; the one before it ends on its own once it is no longer the active one. */
    public static void connect() {
        Session.activeThread = new RelayThread();
        Session.activeThread.start();
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The canvas loop and the link threads check this flag and end on their own.
        Guard.halted = true;
    }
}
