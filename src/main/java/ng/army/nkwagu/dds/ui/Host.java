package ng.army.nkwagu.dds.ui;

import java.nio.file.Path;
import java.util.Optional;

import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * What a screen may ask of its window.
 */
public interface Host {

    /**
     * The single scene whose root App swaps between screens.
     */
    Scene scene();

    Stage stage();

    /** Whether the light theme is active. */
    boolean isLight();

    /** Switch between the dark and light presentations. */
    void toggleTheme();

    /** End the session and return to the login screen. */
    void signOut(String message);

    /** A passing notice, success or failure alike. */
    void toast(String message, boolean error);

    /** Native file-save / file-open dialogs. */
    FileChoice files();

    /**
     * Both methods return an empty Optional when the operator cancels the dialog.
     */
    interface FileChoice {
        Optional<Path> save(String title, String suggestedName);

        Optional<Path> open(String title);
    }
}
