/*
 * Tracks the last seen version of each app in a small SQLite table, so a start can be classed as
 * first run, version change or normal. Each lookup opens a fresh helper, reads the stored version,
 * inserts or updates the row to match the current one, and closes the database. Empty ids or
 * versions and any exception fall back to NORMAL, so errors never produce a spurious initialize or
 * update event. A schema version bump drops the table, making every app look freshly installed
 * once.
 */
package jp.quatenex.android.commons.nstat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.Constants;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class NstatDB extends SQLiteOpenHelper {

	private static final LogObject log = Constants.COMMONS_CORE_LOG_OBJECT;
	private static final String DB_NAME = "naver_app_nstat";
	private static final String TABLE_NAME = "nstat";
	private static final String COLUMN_APP = "app";
	private static final String COLUMN_VER = "ver";
	/**
	 * Raising this makes onUpgrade drop and recreate the table, losing all stored versions.
	 */
	private static final int VERSION = 1;

	private static final String SQL_CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME
			+ "(" + COLUMN_APP + " TEXT NOT NULL," + COLUMN_VER + " TEXT NOT NULL);";
	private static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	private static final String SQL_SELECT_VER = "SELECT " + COLUMN_VER + " FROM "
			+ TABLE_NAME + " WHERE " + COLUMN_APP + "=?";
	private static final String SQL_UPDATE_WHERE = COLUMN_APP + "=?";

	enum AppStatus {
		INITIALIZED,
		NORMAL,
		UPDATED
	}

	private NstatDB(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	/**
	 * replace by {@link EventCollector#appStart(Context, Session, EventFactory)}
	 */
	@Deprecated
	public static boolean checkAppUpdated(Context context, Session session) {
		// Any status other than NORMAL counts as updated, including first install; like
		// getAppStatus, it also writes the new version.
		AppStatus status = new NstatDB(context).checkAppStatus(session.appId, session.appVer);
		return (status != AppStatus.NORMAL);
	}

	static AppStatus getAppStatus(Context context, Session session) {
		return new NstatDB(context).checkAppStatus(session.appId, session.appVer);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropTable(db);
		createTable(db);
	}

	/**
	 * For example, stored "1.0" and current "1.1" gives UPDATED and rewrites the row to "1.1", so
	 * the next call with "1.1" returns NORMAL.
	 */
	private AppStatus checkAppStatus(String appId, String appVer) {
		if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(appVer)) {
			log.warn("illegal status : appId=" + appId + ", appVer=" + appVer);
			return AppStatus.NORMAL;
		}
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			String oldAppVer = selectAppVersion(db, appId);
			if (AppConfig.isDebug()) {
				log.verbose("NstatDB : appId=" + appId + ", appVer=" + appVer + ", oldAppVer=" + oldAppVer);
			}
			if (appVer.equals(oldAppVer)) {
				return AppStatus.NORMAL;
			} else {
				if (oldAppVer == null) {
					boolean inserted = insertAppData(db, appId, appVer);
					if (!inserted) {
						log.warn("insert failed.");
					}
					return AppStatus.INITIALIZED;
				} else {
					boolean updated = updateAppData(db, appId, appVer);
					if (!updated) {
						log.warn("update failed.");
					}
					return AppStatus.UPDATED;
				}
			}
		} catch (Exception e) {
			log.warn(e);
			return AppStatus.NORMAL;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	private void createTable(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);
	}

	private void dropTable(SQLiteDatabase db) {
		db.execSQL(SQL_DROP_TABLE);
	}

	private boolean insertAppData(SQLiteDatabase db, String appId, String appVer) throws Exception {
		ContentValues values = new ContentValues();
		values.put(COLUMN_APP, appId);
		values.put(COLUMN_VER, appVer);
		// SQLiteDatabase.insert returns -1 on failure, so any row id of 0 or more means success.
		return 0 <= db.insert(TABLE_NAME, null, values);
	}

	private String selectAppVersion(SQLiteDatabase db, String appId) throws Exception {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(SQL_SELECT_VER, new String[] { appId });
			// An app with no row yields null, which checkAppStatus treats as a first run.
			if (!cursor.moveToFirst()) {
				return null;
			}
			return cursor.getString(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private boolean updateAppData(SQLiteDatabase db, String appId, String appVer) throws Exception {
		final ContentValues values = new ContentValues();
		values.put(COLUMN_VER, appVer);
		// Success means at least one row matched appId.
		final int updatedCount = db.update(TABLE_NAME, values, SQL_UPDATE_WHERE, new String[] { appId });
		return (0 < updatedCount);
	}
}
