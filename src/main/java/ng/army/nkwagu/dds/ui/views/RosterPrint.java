/*
 * Lays out a roster detail as fixed-size black-on-white page nodes and sends them to a printer.
 * pages() groups the detail's lines under their post names and splits the posts into chunks of
 * POSTS_PER_PAGE. It hands each chunk to page(), which stacks the heading, period and version
 * data, a bordered grid of posts and a footer. Only the last page gets the approval and signature
 * block. print() takes the list from pages(), shows the native print dialog and scales each page
 * to the chosen paper while printing it.
 */
package ng.army.nkwagu.dds.ui.views;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;
import javafx.stage.Window;

import ng.army.nkwagu.dds.service.RosterService;
import ng.army.nkwagu.dds.ui.AppContext;

/**
 * Renders a roster as printable duty-sheet pages and prints them.
 *
 * Every page node is forced to black-on-white with inline styles, so the
 * output does not follow the app's theme.
 */
final class RosterPrint {

    /**
     * Page size in layout units; print() scales to the paper, so these fix the page's proportions
     * rather than its physical size.
     */
    static final double PAGE_W = 720, PAGE_H = 1010;
    /**
     * Counts posts rather than lines, so the number of table rows on a page depends on how many
     * lines each post has.
     */
    private static final int POSTS_PER_PAGE = 9;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMMM yyyy");
    /**
     * withZone supplies the zone used when a formatted value carries none of its own.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm").withZone(AppContext.ZONE);

    private RosterPrint() { }

    /** One node per printed page, at most POSTS_PER_PAGE posts each. */
    static List<Node> pages(RosterService.Detail d) {
        // Insertion order is kept: slot posts come first in slot order, then any post named only
        // by lines, in line order.
        Map<String, List<RosterService.Line>> byPost = new LinkedHashMap<>();
        // Seeding from the slots gives every slot a row even with no lines, which page() prints as
        // unfilled.
        d.slots().forEach(s -> byPost.put(s.name(), new ArrayList<>()));
        d.lines().forEach(l -> byPost.computeIfAbsent(l.postName(), k -> new ArrayList<>()).add(l));

        List<Map.Entry<String, List<RosterService.Line>>> entries = new ArrayList<>(byPost.entrySet());
        // Rounds up with a floor of one: 0 posts give 1 page, 9 give 1, 10 give 2 and 19 give 3.
        int pageCount = Math.max(1, (entries.size() + POSTS_PER_PAGE - 1) / POSTS_PER_PAGE);

        List<Node> pages = new ArrayList<>();
        for (int p = 0; p < pageCount; p++) {
            // With 10 posts, page index 1 takes subList(9, 10), the single remaining post.
            List<Map.Entry<String, List<RosterService.Line>>> slice =
                    entries.subList(p * POSTS_PER_PAGE, Math.min(entries.size(), (p + 1) * POSTS_PER_PAGE));
            pages.add(page(d, slice, p + 1, pageCount));
        }
        return pages;
    }

    private static Node page(RosterService.Detail d,
                             List<Map.Entry<String, List<RosterService.Line>>> slice, int number, int total) {
        VBox page = new VBox(10);
        page.setPadding(new Insets(40, 46, 30, 46));
        // Pref, min and max are all set so each page has exactly the size print() scales from.
        page.setPrefSize(PAGE_W, PAGE_H);
        page.setMinSize(PAGE_W, PAGE_H);
        page.setMaxSize(PAGE_W, PAGE_H);
        page.setStyle("-fx-background-color: white;");

        Label restricted = ink("RESTRICTED", 11, true);
        restricted.setMaxWidth(Double.MAX_VALUE);
        restricted.setAlignment(Pos.CENTER);
        HBox head = new HBox(14, Crest.view(70), titleBlock(d));
        head.setAlignment(Pos.CENTER_LEFT);
        page.getChildren().addAll(restricted, head, rule());

        GridPane meta = new GridPane();
        meta.setHgap(24);
        meta.setVgap(3);
        // Two rows of label and value pairs in four columns: period and version, then cycle type
        // and generation time.
        meta.addRow(0, ink("Period:", 11, true),
                ink(d.cycle().startsOn().format(DATE) + " to " + d.cycle().endsOn().format(DATE), 11, false),
                ink("Version:", 11, true),
                ink("v" + d.version().number() + " (" + d.version().status().toLowerCase() + ")", 11, false));
        meta.addRow(1, ink("Cycle:", 11, true), ink(d.cycle().type().toLowerCase(), 11, false),
                ink("Generated:", 11, true), ink(STAMP.format(d.version().generatedAt()), 11, false));
        page.getChildren().add(meta);

        GridPane table = new GridPane();
        table.setHgap(0);
        table.setVgap(0);
        // The widths total 600, which fits in the 628 units left between the page's 46-unit side
        // paddings.
        ColumnConstraints c0 = new ColumnConstraints(150), c1 = new ColumnConstraints(40),
                c2 = new ColumnConstraints(70), c3 = new ColumnConstraints(230), c4 = new ColumnConstraints(110);
        table.getColumnConstraints().addAll(c0, c1, c2, c3, c4);

        int row = 0;
        String[] heads = {"POST", "S/N", "RANK", "NAME", "ARMY NO."};
        for (int i = 0; i < heads.length; i++) {
            Label h = ink(heads[i], 10, true);
            h.setPadding(new Insets(5, 6, 5, 6));
            h.setMaxWidth(Double.MAX_VALUE);
            h.setStyle("-fx-border-color: black; -fx-border-width: 1; -fx-background-color: #e8e8e8; -fx-text-fill: black;");
            table.add(h, i, row);
        }
        row++;

        for (var e : slice) {
            List<RosterService.Line> lines = e.getValue();
            // A post with no lines still gets one row so it appears as unfilled.
            if (lines.isEmpty()) {
                table.add(cell(e.getKey(), true), 0, row);
                table.add(cell("", false), 1, row);
                table.add(cell("", false), 2, row);
                table.add(cell("— unfilled —", false), 3, row);
                table.add(cell("", false), 4, row);
                row++;
                continue;
            }
            // Serial numbers restart at 1 for each post, and only a post's first row shows its
            // name.
            int sn = 1;
            for (int i = 0; i < lines.size(); i++) {
                RosterService.Line l = lines.get(i);
                table.add(cell(i == 0 ? e.getKey() : "", true), 0, row);
                table.add(cell(String.valueOf(sn++), false), 1, row);
                table.add(cell(l.rank(), false), 2, row);
                // Markers are appended to the upper-cased name; a line that is both 2IC and relief
                // ends with "  (2IC)  (relief)".
                table.add(cell(l.name().toUpperCase()
                        + (l.is2ic() ? "  (2IC)" : "") + (l.relief() ? "  (relief)" : ""), false), 3, row);
                table.add(cell(l.armyNumber(), false), 4, row);
                row++;
            }
        }
        page.getChildren().add(table);
        // The spacer grows to push the signature block and footer to the bottom of the
        // fixed-height page.
        page.getChildren().add(spacer());

        // The signature block goes on the last page only.
        if (number == total) page.getChildren().add(signatureBlock(d));

        Label foot = ink("Page " + number + " of " + total + "   ·   Nkwagu DDS   ·   RESTRICTED", 9, false);
        foot.setMaxWidth(Double.MAX_VALUE);
        foot.setAlignment(Pos.CENTER);
        page.getChildren().add(foot);
        return page;
    }

    private static Node titleBlock(RosterService.Detail d) {
        VBox v = new VBox(2, ink("NIGERIAN ARMY ENGINEERS", 12, true),
                ink(d.siteName().toUpperCase(), 12, true),
                ink("DUTY ROSTER", 20, true));
        return v;
    }

    private static Node signatureBlock(RosterService.Detail d) {
        VBox box = new VBox(6);
        box.setPadding(new Insets(6, 0, 0, 0));
        // An approved version prints approver, time and content hash; any other status prints a
        // banner saying it is not valid for duty. The signature lines follow in both cases.
        if ("APPROVED".equals(d.version().status())) {
            box.getChildren().add(ink("Approved by: " + d.version().decidedBy()
                    + "   on " + STAMP.format(d.version().decidedAt()), 11, true));
            box.getChildren().add(ink("Digital signature (Ed25519) over content hash:", 9, false));
            box.getChildren().add(ink(d.version().contentHash(), 8, false));
        } else {
            box.getChildren().add(ink("NOT YET APPROVED — " + d.version().status()
                    + " — not valid for duty", 12, true));
        }
        HBox sig = new HBox(40, line("Prepared by (Ops Officer)"), line("Commanding Officer"));
        sig.setPadding(new Insets(26, 0, 0, 0));
        box.getChildren().add(sig);
        return box;
    }

    private static Node line(String caption) {
        Region r = new Region();
        r.setStyle("-fx-border-color: black; -fx-border-width: 0 0 1 0;");
        r.setPrefHeight(1);
        r.setPrefWidth(250);
        VBox v = new VBox(3, r, ink(caption, 9, false));
        v.setPrefWidth(250);
        return v;
    }

    private static Node rule() {
        Region r = new Region();
        r.setPrefHeight(2);
        r.setMinHeight(2);
        r.setStyle("-fx-background-color: black;");
        return r;
    }

    private static Node spacer() {
        Region r = new Region();
        VBox.setVgrow(r, Priority.ALWAYS);
        return r;
    }

    private static Label cell(String text, boolean bold) {
        Label l = ink(text, 10, bold);
        l.setPadding(new Insets(4, 6, 4, 6));
        // Unbounded max size lets the label fill its grid cell, so the borders of neighbouring
        // cells line up.
        l.setMaxWidth(Double.MAX_VALUE);
        l.setMaxHeight(Double.MAX_VALUE);
        l.setStyle("-fx-border-color: #555; -fx-border-width: 0.6; -fx-text-fill: black;");
        return l;
    }

    /** Always black text, styled inline. */
    private static Label ink(String text, double size, boolean bold) {
        Label l = new Label(text);
        l.setTextFill(Color.BLACK);
        // An inline style outranks stylesheet rules, so a theme stylesheet cannot recolour this
        // text.
        l.setStyle("-fx-font-family: 'Segoe UI', 'Arial'; -fx-font-size: " + size + "px; -fx-font-weight: "
                + (bold ? "bold" : "normal") + "; -fx-text-fill: black;");
        // Wrapping lets long text such as names break inside the fixed-width column.
        l.setWrapText(true);
        return l;
    }

    /** Prints the pages after a native print dialog. Returns false if it was cancelled. */
    static boolean print(Window owner, List<Node> pages) {
        PrinterJob job = PrinterJob.createPrinterJob();
        // A null job means no printer is available; it becomes an exception so the caller's
        // failure path reports it.
        if (job == null) throw new IllegalStateException("No printer is available on this computer.");

        Printer printer = job.getPrinter();
        // A4 portrait is only the starting layout; the user can change it in the dialog.
        PageLayout layout = printer.createPageLayout(Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.DEFAULT);
        job.getJobSettings().setPageLayout(layout);

        // A false result marks a cancellation, kept apart from failures, which throw.
        if (!job.showPrintDialog(owner)) return false; // cancelled is not an error

        PageLayout chosen = job.getJobSettings().getPageLayout();
        // Fit our fixed-size page to whatever paper the user picked.
        double scale = Math.min(chosen.getPrintableWidth() / PAGE_W, chosen.getPrintableHeight() / PAGE_H);

        for (Node page : pages) {
            Scale s = new Scale(scale, scale);
            // The scale is added only for the printPage call and removed after, so the node is
            // left unscaled for any other use.
            page.getTransforms().add(s);
            boolean ok = job.printPage(chosen, page);
            page.getTransforms().remove(s);
            // The first failed page cancels the job, and the remaining pages are not printed.
            if (!ok) {
                job.cancelJob();
                throw new IllegalStateException("Printing failed.");
            }
        }
        // The job is ended only after every page has printed.
        job.endJob();
        return true;
    }
}
