package ng.army.nkwagu.dds.ui;

import javafx.stage.Window;

import ng.army.nkwagu.dds.ui.kit.Async;
import ng.army.nkwagu.dds.ui.kit.Ui;

/**
 * What a screen is handed at the moment of construction: who is signed in, the
 * service proxies, and a way to reach the rest of the shell.
 */
public record ScreenContext(Session session, Host host, ScreenContext.Navigator nav) {

    public AppContext app() {
        return session.ctx;
    }

    /** The stage, for a dialog from the screen that triggered it. */
    public Window window() {
        // Always the application's one stage, so every dialog shares the same owner.
        return host.stage();
    }

    public void toast(String message) {
        // Shown as a success notice.
        host.toast(message, false);
    }

    public void fail(Throwable t) {
        // Shown as an error notice, worded by Async.message.
        host.toast(Async.message(t), true);
    }

    public String pretty(String code) {
        return Ui.pretty(code);
    }

    /** Lets a screen ask the shell to switch to another entry. */
    public interface Navigator {
        void go(String target);
    }
}
