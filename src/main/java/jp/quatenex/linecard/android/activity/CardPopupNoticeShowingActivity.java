package jp.quatenex.linecard.android.activity;

import jp.quatenex.common.android.popupnotice.PopupNoticeShowingActivity;

/**
 * 팝업 공지 정보를 보여주는 Activity 정의
 */
public class CardPopupNoticeShowingActivity extends PopupNoticeShowingActivity {
}
