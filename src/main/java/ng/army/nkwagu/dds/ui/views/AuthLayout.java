package ng.army.nkwagu.dds.ui.views;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import ng.army.nkwagu.dds.ui.Host;
import ng.army.nkwagu.dds.ui.kit.Ui;

/** Shared chrome for the screens a user meets before signing in: the branded backdrop around a
 *  small form card, with the theme toggle and the restricted-use banner always at hand. */
public final class AuthLayout {

    /**
     * Static helpers only; never instantiated.
     */
    private AuthLayout() {}

    /**
     * The regiment crest at the given height.
     *
     * @param height the rendered height, in logical pixels
     */
    public static ImageView crest(double height) {
        return Crest.view(height);
    }

    /** Centred lock-up: the crest, the unit, and the heading that names the step. */
    static VBox header(String heading, String sub) {
        VBox v = new VBox(4);
        v.setAlignment(Pos.CENTER);
        v.getChildren().addAll(
                crest(84),
                Ui.label("Nkwagu Cantonment".toUpperCase(), "eyebrow"),
                Ui.label(heading, "h1", "display"));
        // The subtitle is optional; with null, only the crest, unit and heading are shown.
        if (sub != null) {
            javafx.scene.control.Label l = Ui.wrapped(sub, "muted");
            l.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
            v.getChildren().add(l);
        }
        return v;
    }

    /** Wraps a fixed-width card against the full-bleed backdrop, with the theme control and the
     *  restricted-use footer — the chrome every pre-sign-in screen shares. */
    static Node wrap(Host host, Node card, double cardWidth) {
        javafx.scene.layout.StackPane backdrop = new javafx.scene.layout.StackPane();
        backdrop.getStyleClass().add("auth-backdrop");

        // The holder centres the card within the full-bleed backdrop.
        VBox holder = new VBox(card);
        holder.setAlignment(Pos.CENTER);
        card.getStyleClass().add("auth-card");
        // Padding and width are applied only to VBox cards. Setting min equal to max pins the card
        // at exactly cardWidth; other node types keep their own sizing.
        if (card instanceof VBox vb) {
            vb.setPadding(new javafx.geometry.Insets(32, 36, 30, 36));
            vb.setMaxWidth(cardWidth);
            vb.setMinWidth(cardWidth);
        }

        Button theme = Ui.iconButton("M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20z M12 2v20 M12 2a10 10 0 0 1 0 20z",
                "Switch theme", host::toggleTheme);
        javafx.scene.layout.StackPane.setAlignment(theme, Pos.TOP_RIGHT);
        javafx.scene.layout.StackPane.setMargin(theme, new javafx.geometry.Insets(18));

        Label footer = Ui.label("RESTRICTED  ·  OFFICIAL USE ONLY  ·  NIGERIAN ARMY ENGINEERS",
                "restricted-banner");
        javafx.scene.layout.StackPane.setAlignment(footer, Pos.BOTTOM_CENTER);
        javafx.scene.layout.StackPane.setMargin(footer, new javafx.geometry.Insets(0, 0, 18, 0));

        // Later StackPane children paint on top, so the theme button and footer stay above the
        // card holder and remain clickable.
        backdrop.getChildren().addAll(holder, theme, footer);
        return backdrop;
    }
}
