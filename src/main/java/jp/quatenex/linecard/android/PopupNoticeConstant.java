/*
 * Supplies the notice app name and picks the notice list URL by the configured phase: alpha and
 * release each get their own host, and beta or any other phase falls through to the beta host.
 */
package jp.quatenex.linecard.android;

import jp.quatenex.android.commons.AppConfig;

public class PopupNoticeConstant {
    public static final String POPUP_NOTICE_APP_NAME = "linecard";

    public static String getHostUrl() {
        String url;
        switch(AppConfig.getPhase()) {
        case ALPHA:
            url = "http://dev-notice.example:20093/notice/list";
            break;
        case RELEASE:
            url = "http://notice.example/notice/list";
            break;
        case BETA:
        default:
            url = "http://notice-beta.example/notice/list";
        }

        return url;
    }
}
