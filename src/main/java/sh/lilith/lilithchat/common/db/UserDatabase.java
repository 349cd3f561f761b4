/*
 * Lazily creates one SQLite helper on the SDK context, with a single users table keyed by uid.
 * saveUsers writes a server array of users in one transaction, and getUserBasicInfo reads one row
 * back as a UserBasicInfo.
 */
package sh.lilith.lilithchat.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.sdk.SdkState;

/** The users that the chat server has sent, kept in SQLite: uid, nickname and avatar. */
public class UserDatabase extends SQLiteOpenHelper {
    /**
     * Set only inside the synchronized getInstance, so at most one helper is made.
     */
    private static UserDatabase instance;

    private UserDatabase() {
        // Needs the context in SdkState to be set before the first getInstance call.
        super(SdkState.getInstance().getContext(), "lilithchat_users.db", null, 1);
    }

    public static synchronized UserDatabase getInstance() {
        if (instance == null) {
            instance = new UserDatabase();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The uid primary key lets saveUsers replace an existing row instead of adding a second
        // one.
        db.execSQL("CREATE TABLE users (uid INTEGER PRIMARY KEY, nickname TEXT, avatar_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Saves each user that has a nickname, replacing what was kept for its uid. */
    public void saveUsers(JSONArray users) {
        SQLiteDatabase db = getWritableDatabase();
        // All rows of one call commit together; if an exception escapes the loop, endTransaction
        // runs without the success mark and every row of this call is rolled back.
        db.beginTransaction();
        try {
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.optJSONObject(i);
                if (user != null && user.has("nickname")) {
                    ContentValues values = new ContentValues();
                    // A missing uid reads as 0 and a missing avatar_url as an empty string.
                    values.put("uid", user.optLong("uid"));
                    values.put("nickname", user.optString("nickname"));
                    values.put("avatar_url", user.optString("avatar_url"));
                    db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public UserBasicInfo getUserBasicInfo(long uid) {
        Cursor cursor = getReadableDatabase().query("users", new String[]{"nickname", "avatar_url"},
                "uid = ?", new String[]{String.valueOf(uid)}, null, null, null);
        try {
            // An unknown uid gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            UserBasicInfo info = new UserBasicInfo();
            info.uid = uid;
            info.nickname = cursor.getString(0);
            info.avatarUrl = cursor.getString(1);
            return info;
        } finally {
            cursor.close();
        }
    }
}
