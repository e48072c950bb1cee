package boku.view;

/**
 * Pixel sizes of the panels: the screen's short and long sides and the header and footer
 * heights, which are 40 and 27 dp, e.g. 60 and 40 at density 1.5.
 */
public final class LayoutMetrics {
    private static final int HEADER_DP = 40;
    private static final int FOOTER_DP = 27;

    private final int shortSide;
    private final int longSide;
    private final int headerHeight;
    private final int footerHeight;

    private LayoutMetrics(int shortSide, int longSide, int headerHeight, int footerHeight) {
        this.shortSide = shortSide;
        this.longSide = longSide;
        this.headerHeight = headerHeight;
        this.footerHeight = footerHeight;
    }

    /**
     * @param density   the display density (1 for 160 dpi)
     * @param shortSide the smaller screen dimension in pixels
     * @param longSide  the larger screen dimension in pixels
     */
    public static LayoutMetrics create(float density, int shortSide, int longSide) {
        return new LayoutMetrics(shortSide, longSide, (int) (HEADER_DP * density), (int) (FOOTER_DP * density));
    }

    public int getShortSide() {
        return shortSide;
    }

    public int getLongSide() {
        return longSide;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public int getFooterHeight() {
        return footerHeight;
    }
}
