package jp.quatenex.linecard.android.util;

/**
 * A width and a height in pixels. Both are 0 until set.
 */
public class Dimension {

    private int width;
    private int height;

    public Dimension() {
    }

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Sets both sides, each rounded up to the next whole pixel. For example, 500.0 x 249.5 gives
     * 500 x 250.
     */
    public void setSize(double width, double height) {
        this.width = (int) Math.ceil(width);
        this.height = (int) Math.ceil(height);
    }
}
