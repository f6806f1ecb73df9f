package ng.army.nkwagu.dds.ui;

import javafx.scene.Node;

/**
 * What every view in the shell implements.
 */
public interface Screen {

    /** The node placed in the shell's content area. */
    Node view();

    /** Reload from the services. */
    void refresh();
}
