package ng.army.nkwagu.dds.ui.kit;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/**
 * Line icons drawn from SVG path data on a 24 x 24 grid, stroked rather than
 * filled. The colour comes from the stylesheet (style class {@code icon}).
 */
public final class Icons {

    /** The grid the path data is drawn on. */
    private static final double GRID = 24;

    private Icons() {}

    /**
     * An icon {@code size} pixels square. The node is a StackPane whose first child is the
     * {@link SVGPath}, so a caller can restyle the stroke (see {@link Ui#toast}).
     */
    public static Node of(String svgPath, double size) {
        SVGPath path = new SVGPath();
        path.setContent(svgPath);
        path.getStyleClass().add("icon");
        path.setFill(null);
        path.setStrokeWidth(2);
        path.setStrokeLineCap(StrokeLineCap.ROUND);
        path.setStrokeLineJoin(StrokeLineJoin.ROUND);
        // Scaling does not change the path's layout bounds, so the box is fixed at the icon size
        // and the path is centred in it.
        double scale = size / GRID;
        path.setScaleX(scale);
        path.setScaleY(scale);
        StackPane box = new StackPane(path);
        box.setMinSize(size, size);
        box.setPrefSize(size, size);
        box.setMaxSize(size, size);
        return box;
    }
}
