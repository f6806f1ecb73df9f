package ng.army.nkwagu.dds.ui.views;

import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Rectangle;

/**
 * The regiment crest, cropped from the bundled {@code /ui/crest.png} through the image view's
 * viewport and clipped to rounded corners.
 */
public final class Crest {

    /**
     * Loaded once when the class initialises and shared by every crest view.
     */
    private static final Image IMAGE = new Image(Crest.class.getResourceAsStream("/ui/crest.png"));
    // Horizontal crop of the source image; the full vertical span is kept.
    private static final double X = 54, W = 404;

    private Crest() {}

    /**
     * Returns a crest image view at {@code height} logical pixels, with the width derived from
     * the crop's natural aspect, clipped to rounded corners.
     */
    public static ImageView view(double height) {
        ImageView iv = new ImageView(IMAGE);
        // The viewport keeps columns 54 to 458 of the source and its full height.
        iv.setViewport(new Rectangle2D(X, 0, W, IMAGE.getHeight()));
        iv.setPreserveRatio(true);      // keep the viewport's aspect — never stretch
        iv.setFitHeight(height);
        iv.setSmooth(true);
        // Compute the rounded corners from the rendered size so the radius scales with the crest.
        double width = height * W / IMAGE.getHeight();
        Rectangle clip = new Rectangle(width, height);
        // Corner arcs are 12% of the height, so an 84-pixel crest gets about 10-pixel arcs.
        clip.setArcWidth(height * 0.12);
        clip.setArcHeight(height * 0.12);
        iv.setClip(clip);
        return iv;
    }
}
