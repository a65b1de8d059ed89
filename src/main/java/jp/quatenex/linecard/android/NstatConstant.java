/*
 * Holds the page type and version that CardApplication passes to NstatFactory.init.
 */
package jp.quatenex.linecard.android;

public final class NstatConstant {
    public static String PAGE_TYPE = "androidapp.linecard";
    public static int NSTAT_VER = 1;

    private NstatConstant() {
    }
}
