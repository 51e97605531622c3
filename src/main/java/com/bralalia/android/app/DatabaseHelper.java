/*
 * Keeps clip records in one SQLite table, clip, inside MarData.db at schema version 4, shared
 * through a single lazily created instance. SQLiteOpenHelper runs onCreate or onUpgrade the first
 * time a database is requested, and both produce the column set that createClipTable defines.
 * Insert methods turn a phone recording or a GalleryClip into a row. Update methods change flags,
 * tags and upload state by row ID or video path. GalleryClipCursor maps rows back to GalleryClip
 * objects. Upload state is set by updateClipUploadInProgress, cleared per clip by updateClipURL,
 * and cleared for every row by resetUploadState.
 */
package com.bralalia.android.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {

  private static final String TAG = "DatabaseHelper";
  
  // Initial capacity of the StringBuilder used to build the CREATE TABLE command
  private static final int DEFAULT_STRING_BUILDER_CAPACITY = 512;
  /**
   * SQL fragments carry their own leading spaces so they can be joined directly, e.g. COLUMN_TAGS
   * + TYPE_STRING + DEFAULT_VALUE + EMPTY_STRING gives "tags varchar(64) default ''".
   */
  private static final String CREATE_TABLE = "create table ";
  private static final String DROP_TABLE = "drop table ";
  private static final String COLUMN_CLIP_ID_PK = "_id";
  private static final String PRIMARY_KEY = " primary key autoincrement";
  private static final String NOT_NULL = " not null";
  private static final String UNIQUE = " unique";
  private static final String TYPE_INTEGER = " integer";
  private static final String TYPE_REAL = " real";
  private static final String TYPE_STRING = " varchar(64)";
  /**
   * Booleans have no separate SQL type here: they are integer columns holding BOOLEAN_FALSE or
   * BOOLEAN_TRUE.
   */
  private static final String TYPE_BOOLEAN = TYPE_INTEGER + "";
  private static final String ALTER_TABLE = "alter table ";
  private static final String ADD_COLUMN = " add column ";
  private static final String DEFAULT_VALUE = " default ";
  private static final String EMPTY_STRING = "''";
  private static final String IF_EXISTS = "if exists ";

  private static final String DESCENDING = " desc";
   
  /**
   * Values written to and compared against the boolean columns; getGalleryClip treats any nonzero
   * favourite or claim value as true, but only exactly 1 as upload in progress.
   */
  private static final int BOOLEAN_FALSE = 0;
  private static final int BOOLEAN_TRUE = 1;
  
  /**
   * Column names shared by createClipTable, onUpgrade, the insert and update methods and
   * GalleryClipCursor, so a rename here changes every query at once.
   */
  private static final String COLUMN_SESSION_ID = "session_id";
  private static final String COLUMN_SESSION_NAME = "session_name";
  private static final String COLUMN_LATITUDE = "latitude";
  private static final String COLUMN_LONGITUDE = "longitude";
  private static final String COLUMN_THUMBNAIL = "thumbnail";
  private static final String COLUMN_VIDEO = "video";
  private static final String COLUMN_IS_FAVOURITE = "favourite";
  private static final String COLUMN_TIMESTAMP = "timestamp";
  private static final String COLUMN_TAGS = "tags";
  private static final String COLUMN_IS_CLAIMED = "claim";
  private static final String COLUMN_VENUE = "venue";
  private static final String COLUMN_UPLOAD_URL = "uploadurl";
  private static final String COLUMN_UPLOAD_IN_PROGRESS = "upload_in_progress";
  private static final String COLUMN_PITCH = "pitch";
  private static final String COLUMN_CAM = "cam";
  private static final String COLUMN_FILE_SIZE = "file_size";
  private static final String COLUMN_BOOT = "boot";
  private static final String COLUMN_CLIP_TIME = "time";

  /**
   * The single instance is built on the first get call; the context passed on any later call is
   * ignored.
   */
  private static DatabaseHelper sThis = null;

  public static DatabaseHelper get(Context appContext) {
    if (sThis == null) {
      sThis = new DatabaseHelper(appContext);
    }

    return sThis;
  }
  
  /**
   * onUpgrade handles old versions 1, 2 and 3, each in one step, so raising this needs a matching
   * new branch there.
   */
  private static final int VERSION = 4;
  /**
   * Table dropped when upgrading from version 1; its rows are not carried over.
   */
  private static final String OLD_TABLE_NAME = "marData";
  private static final String DB_NAME = "MarData.db";
  private static final String TABLE_CLIP = "clip";

  private DatabaseHelper(Context context) {
    super(context, DB_NAME, null, VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Log.d(TAG, "onCreate");
    createClipTable(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.d(TAG, "onUpgrade(oldVersion = " + oldVersion + ", newVersion = " + newVersion + ")");
    
    // Version 1 used a different table, so it is dropped and the full current clip table is
    // created, which already has every column added in the branches below.
    if (oldVersion == 1) {
      db.execSQL(DROP_TABLE + IF_EXISTS + OLD_TABLE_NAME);
      createClipTable(db);
    }
    else if (oldVersion == 2) {
      // Each added column gets the same type and default that createClipTable gives it, so
      // upgraded and new databases share one schema.
      db.execSQL(ALTER_TABLE + TABLE_CLIP + ADD_COLUMN + COLUMN_BOOT + TYPE_INTEGER + DEFAULT_VALUE + BOOLEAN_FALSE);
      db.execSQL(ALTER_TABLE + TABLE_CLIP + ADD_COLUMN + COLUMN_CLIP_TIME + TYPE_STRING + DEFAULT_VALUE + EMPTY_STRING);
      db.execSQL(ALTER_TABLE + TABLE_CLIP + ADD_COLUMN + COLUMN_IS_CLAIMED + TYPE_BOOLEAN + DEFAULT_VALUE + BOOLEAN_FALSE);
      db.execSQL(ALTER_TABLE + TABLE_CLIP + ADD_COLUMN + COLUMN_TAGS + TYPE_STRING + DEFAULT_VALUE + EMPTY_STRING);      
      db.execSQL(ALTER_TABLE + TABLE_CLIP + ADD_COLUMN + COLUMN_UPLOAD_URL + TYPE_STRING + DEFAULT_VALUE + EMPTY_STRING);
      db.execSQL(ALTER_TABLE + TABLE_CLIP + ADD_COLUMN + COLUMN_UPLOAD_IN_PROGRESS + TYPE_BOOLEAN + DEFAULT_VALUE + BOOLEAN_FALSE);
    }
    else if (oldVersion == 3) {
      // Version 3 databases only lack the upload in progress column
      db.execSQL(ALTER_TABLE + TABLE_CLIP + ADD_COLUMN + COLUMN_UPLOAD_IN_PROGRESS + TYPE_BOOLEAN + DEFAULT_VALUE + BOOLEAN_FALSE);
    }
  }

  /**
   * Returns the new row ID from SQLiteDatabase.insert, or -1 if the insert fails. Tags, upload URL
   * and upload state are not set, so those columns take their defaults ('' and 0). The clip is
   * stored as claimed, not favourite, at latitude and longitude 0 and session ID 0.
   */
  public long insertPhoneCamClip(String videoFilename, String thumbFilename, int fileLength) {
    Date now = new Date();
    // Timestamp is in whole seconds, e.g. 1000500 ms becomes 1000.
    long timestamp = System.currentTimeMillis() / 1000;

    // hh gives hours 01 to 12, so 14:05 formats as "02:05PM" and then "02:05pm", and 12:05 becomes
    // "12:05pm". The marker follows the default locale, so a marker like "p.m." is reduced to
    // "pm".
    SimpleDateFormat clipTimeDate = new SimpleDateFormat("hh:mma");
    // The session is named after the day, e.g. 5 March 2024 gives "05-03-2024".
    SimpleDateFormat sessionDate = new SimpleDateFormat("dd-MM-yyyy");

    String clipTime = clipTimeDate.format(now);
    // Lower-case the AM/PM marker and strip any dots from it
    clipTime = clipTime.toLowerCase();
    clipTime = clipTime.replace(".", "");
    // Spaces in the device model become underscores, so a model "Pixel 7" is stored as "Pixel_7".
    String cameraName = Build.MODEL.replace(" ", "_");
    String sessionName = sessionDate.format(now);

    ContentValues cv = new ContentValues();
    cv.put(COLUMN_VENUE, "PhoneCam");
    cv.put(COLUMN_LATITUDE, 0);
    cv.put(COLUMN_LONGITUDE, 0);
    cv.put(COLUMN_PITCH, "Android");
    cv.put(COLUMN_CAM, cameraName);
    cv.put(COLUMN_SESSION_ID, 0);
    cv.put(COLUMN_SESSION_NAME, sessionName);
    cv.put(COLUMN_THUMBNAIL, thumbFilename);
    cv.put(COLUMN_VIDEO, videoFilename);
    cv.put(COLUMN_TIMESTAMP, timestamp);
    cv.put(COLUMN_IS_FAVOURITE, false);
    cv.put(COLUMN_FILE_SIZE, fileLength);
    cv.put(COLUMN_BOOT, 0);
    cv.put(COLUMN_CLIP_TIME, clipTime);
    cv.put(COLUMN_IS_CLAIMED, true);

    long result = getWritableDatabase().insert(TABLE_CLIP, null, cv);
    Log.d(TAG, "Row inserted into clip table: Result = " + result);

    return result;
  }

  /**
   * Latitude and longitude are set only when the location string splits into exactly two parts on
   * commas, e.g. "51.5,-0.12" gives "51.5" and "-0.12"; otherwise both columns stay null. Upload
   * state is not set and takes its default of 0.
   */
  public long insertClip(GalleryClip clip) {
    ContentValues cv = new ContentValues();
    String[] location = clip.get().getLocation().split(",");

    cv.put(COLUMN_VENUE, clip.get().getVenueName());

    if (2 == location.length) {
      cv.put(COLUMN_LATITUDE, location[0]);
      cv.put(COLUMN_LONGITUDE, location[1]);
    }

    cv.put(COLUMN_PITCH, clip.get().getPitchCamGroup());
    cv.put(COLUMN_CAM, clip.get().getPitchCamName());
    cv.put(COLUMN_SESSION_ID, clip.get().getSessionId());
    cv.put(COLUMN_SESSION_NAME, clip.get().getSessionName());
    cv.put(COLUMN_THUMBNAIL, clip.get().getThumbnailPath());
    cv.put(COLUMN_VIDEO, clip.get().getVideoPath());
    cv.put(COLUMN_TIMESTAMP, clip.get().getTimestamp());
    cv.put(COLUMN_IS_FAVOURITE, clip.isFavourite());
    cv.put(COLUMN_FILE_SIZE, clip.get().getFileSize());
    cv.put(COLUMN_BOOT, clip.get().getBoot());
    cv.put(COLUMN_CLIP_TIME, clip.get().getClipTime());
    cv.put(COLUMN_IS_CLAIMED, clip.isClaimed());
    cv.put(COLUMN_TAGS, clip.getTags());
    cv.put(COLUMN_UPLOAD_URL, clip.getUploadURL());

    long result = getWritableDatabase().insert(TABLE_CLIP, null, cv);
    Log.d(TAG, "Row inserted into clip table: Result = " + result);

    return result;
  }
  
  /**
   * Returns the number of rows changed: 1 for an existing ID, 0 if none matches.
   */
  public int updateClipURL(long clipId, String url) {
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_UPLOAD_URL, url);
    // The URL is known, so the upload is no longer in progress
    cv.put(COLUMN_UPLOAD_IN_PROGRESS, BOOLEAN_FALSE);

    String[] whereArgs = { "" + clipId };
    int rowsAffected = getWritableDatabase().update(TABLE_CLIP, cv, COLUMN_CLIP_ID_PK + "=?", whereArgs);

    return rowsAffected;      
  }

  /**
   * Clears the in-progress flag on every row that has it set and returns how many rows changed.
   * The bound text "1" matches because SQLite applies the integer column's numeric affinity to an
   * operand that has none.
   */
  public int resetUploadState() {
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_UPLOAD_IN_PROGRESS, BOOLEAN_FALSE);

    String[] whereArgs = { BOOLEAN_TRUE + "" };
    int rowsAffected = getWritableDatabase().update(TABLE_CLIP, cv, COLUMN_UPLOAD_IN_PROGRESS + "=?", whereArgs);

    return rowsAffected;      
  }

  /**
   * Marks one clip as uploading until updateClipURL or resetUploadState clears the flag; returns
   * the rows changed, 0 if the ID is absent.
   */
  public int updateClipUploadInProgress(long clipId) {
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_UPLOAD_IN_PROGRESS, BOOLEAN_TRUE);

    String[] whereArgs = { "" + clipId };
    int rowsAffected = getWritableDatabase().update(TABLE_CLIP, cv, COLUMN_CLIP_ID_PK + "=?", whereArgs);

    return rowsAffected;      
  }
  
  // Update favourite, claimed, tags and upload URL of clip with local ID "clip.getClipId()"
  public int updateClip(GalleryClip clip) {
    ContentValues cv = new ContentValues();
    Log.d(TAG, "DB: updateClip(tags=" + clip.getTags() + ")");
    cv.put(COLUMN_IS_FAVOURITE, clip.isFavourite());
    cv.put(COLUMN_IS_CLAIMED, clip.isClaimed());
    cv.put(COLUMN_TAGS, clip.getTags());
    cv.put(COLUMN_UPLOAD_URL, clip.getUploadURL());
   
    // Number of rows updated should always be 1
    String[] whereArgs = { "" + clip.getClipId() };
    // Returns 0 if no row has this ID.
    int rowsAffected = getWritableDatabase().update(TABLE_CLIP, cv, COLUMN_CLIP_ID_PK + "=?", whereArgs);

    return rowsAffected;          
  }
  
  // Update favourite and claimed status of clip with path "videoPath"
  public int updateClip(String videoPath, boolean isFavourite, boolean isClaimed) {
    Log.d(TAG, "updateClip(" + videoPath + "," + isFavourite + "," + isClaimed + ")");
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_IS_FAVOURITE, isFavourite);
    cv.put(COLUMN_IS_CLAIMED, isClaimed);
   
    // Number of rows updated should always be 1
    String[] whereArgs = { videoPath };
    // The schema does not declare video unique, so every row with this path is updated and
    // counted.
    int rowsAffected = getWritableDatabase().update(TABLE_CLIP, cv, COLUMN_VIDEO + "=?", whereArgs);
    Log.d(TAG, "RowsAffected = " + rowsAffected);

    return rowsAffected;      
  }

  // Find out if clip exists in local DB
  public GalleryClip selectClip(String videoPath) {
    GalleryClip clip = null;
    GalleryClipCursor cursor = null;
    // Returns the first row whose video column equals the path. With no match, moveToFirst fails,
    // the cursor reports isBeforeFirst, and getGalleryClip gives null.
    Cursor rawCursor = getReadableDatabase().query(TABLE_CLIP, null, COLUMN_VIDEO + "=?", new String[] {videoPath}, null, null, null);
    if (null != rawCursor) {
      cursor = new GalleryClipCursor(rawCursor);
      
      cursor.moveToFirst();
      clip = cursor.getGalleryClip();
      cursor.close();
    }

    return clip;
  }

  /**
   * Wraps a clip-table cursor and converts its current row into a GalleryClip; the caller moves
   * the cursor and closes it.
   */
  public static class GalleryClipCursor extends CursorWrapper {
    public GalleryClipCursor(Cursor c) {
      super(c);
    }
    
    public GalleryClip getGalleryClip() {
      // Returns null when the cursor is not on a row, including when the cursor is empty.
      if (isBeforeFirst() || isAfterLast()) {
        return null;
      }

      long id = getLong(getColumnIndex(COLUMN_CLIP_ID_PK));
      // Rows read from the database have no address, so the clip is built with a null one.
      String ipAddress = null;
      String venueName = getString(getColumnIndex(COLUMN_VENUE));
      String pitchCamGroup = getString(getColumnIndex(COLUMN_PITCH));
      String pitchCamName = getString(getColumnIndex(COLUMN_CAM));
      long timestamp = getLong(getColumnIndex(COLUMN_TIMESTAMP));
      String thumbnailPath = getString(getColumnIndex(COLUMN_THUMBNAIL));
      String videoPath = getString(getColumnIndex(COLUMN_VIDEO));
      // The stored size is read as a long and cast, so values above Integer.MAX_VALUE wrap around.
      int fileSize = (int) getLong(getColumnIndex(COLUMN_FILE_SIZE));
      boolean isFavourite = 0L != getLong(getColumnIndex(COLUMN_IS_FAVOURITE));
      boolean isClaimed = 0L != getLong(getColumnIndex(COLUMN_IS_CLAIMED));
      String tags = getString(getColumnIndex(COLUMN_TAGS));
      String uploadURL = getString(getColumnIndex(COLUMN_UPLOAD_URL));
      boolean isUploadInProgress = getInt(getColumnIndex(COLUMN_UPLOAD_IN_PROGRESS)) == BOOLEAN_TRUE;
      
      VideoClip.Builder builder = new VideoClip.Builder(
        ipAddress,
        venueName,
        pitchCamGroup,
        pitchCamName,
        timestamp,
        thumbnailPath,
        videoPath);

      builder.fileSize(fileSize);
      // The location is rebuilt in the same "lat,lon" form insertClip splits, e.g. 51.5 and -0.12
      // give "51.5,-0.12".
      builder.location(getDouble(getColumnIndex(COLUMN_LATITUDE)) + "," +
                       getDouble(getColumnIndex(COLUMN_LONGITUDE)));
      builder.sessionId(getInt(getColumnIndex(COLUMN_SESSION_ID)));
      builder.sessionName(getString(getColumnIndex(COLUMN_SESSION_NAME)));
      builder.boot(getInt(getColumnIndex(COLUMN_BOOT)));
      builder.clipTime(getString(getColumnIndex(COLUMN_CLIP_TIME)));

      VideoClip videoClip = builder.build();
      return new GalleryClip(id, videoClip, isFavourite, isClaimed, tags, uploadURL, isUploadInProgress);
    }
  }

  /**
   * Returns every clip, newest timestamp first; the caller owns the cursor and must close it.
   */
  public GalleryClipCursor queryAllClips() {
    Cursor rawCursor = getReadableDatabase().query(TABLE_CLIP, null,	null, null, null, null, COLUMN_TIMESTAMP + DESCENDING);
    return new GalleryClipCursor(rawCursor);
  }
  
  public boolean deleteClip(long clipId) {
    // Returns true only when exactly one row was deleted; an unknown ID gives false.
    int count = getWritableDatabase().delete(TABLE_CLIP, COLUMN_CLIP_ID_PK + "=?", new String[] {"" + clipId});
    return (count == 1);
  }
  
  // Position of the clip in newest-first order: the number of clips with a later timestamp
  public int getClipIndex(String videoPath) {
    // Stays -1 unless exactly one row has this video path, so both a missing path and a duplicated
    // path give -1.
    int index = -1;

    // For the matching row, a correlated subquery counts the rows with a later timestamp. With
    // timestamps 300, 200 and 100, the clip at 200 gets position 1. Clips with equal timestamps
    // share a position.
    String sql = "SELECT (SELECT COUNT(*) FROM clip AS " +
    		         "table_position" + " WHERE " +
    		         "table_position" + "." + COLUMN_TIMESTAMP + " > " +
    		         "table_in_order" + "." + COLUMN_TIMESTAMP + ") AS position FROM " +
    		         TABLE_CLIP +  " AS " + "table_in_order" + " WHERE video=? ORDER BY " + COLUMN_TIMESTAMP;
    
    Log.d(TAG, "SQL: " + sql);
    String[] bindings = { videoPath };
    Cursor cursor = getReadableDatabase().rawQuery(sql, bindings);
    int numberOfRows = cursor.getCount();
    Log.d(TAG, "numberOfRows = " + numberOfRows);
    
    if (numberOfRows == 1) {
      cursor.moveToFirst();
      index = cursor.getInt(cursor.getColumnIndex("position"));
    }
    Log.d(TAG, "index = " + index);
    
    cursor.close();

    return index;
   }

  /**
   * Builds and runs the CREATE TABLE statement for the current version. Only the last column has
   * no trailing ", " before the closing bracket, so new columns must keep that order.
   */
  private static void createClipTable(SQLiteDatabase db) {
    StringBuilder sb = new StringBuilder(DEFAULT_STRING_BUILDER_CAPACITY);    
    
    sb.append(CREATE_TABLE + TABLE_CLIP + "( ");
    
    // The autoincrement primary key gives each row the ID that the update, delete and cursor code
    // use as _id.
    sb.append(COLUMN_CLIP_ID_PK + TYPE_INTEGER + PRIMARY_KEY + ", ");  
    
    sb.append(COLUMN_VENUE + TYPE_STRING + ", ");    
    sb.append(COLUMN_LATITUDE + TYPE_REAL + ", ");
    sb.append(COLUMN_LONGITUDE + TYPE_REAL + ", ");

    sb.append(COLUMN_PITCH + TYPE_STRING + ", ");
    sb.append(COLUMN_CAM + TYPE_STRING + ", ");
    sb.append(COLUMN_SESSION_ID + TYPE_INTEGER + ", ");
    sb.append(COLUMN_SESSION_NAME + TYPE_STRING + ", ");
    sb.append(COLUMN_TIMESTAMP + TYPE_INTEGER + ", ");
    
    sb.append(COLUMN_THUMBNAIL + TYPE_STRING + ", ");
    sb.append(COLUMN_VIDEO + TYPE_STRING + ", ");    
    sb.append(COLUMN_FILE_SIZE + TYPE_INTEGER + ", ");    

    sb.append(COLUMN_IS_FAVOURITE + TYPE_BOOLEAN + DEFAULT_VALUE + BOOLEAN_FALSE + ", ");

    sb.append(COLUMN_BOOT + TYPE_INTEGER + DEFAULT_VALUE + BOOLEAN_FALSE + ", ");
    sb.append(COLUMN_CLIP_TIME + TYPE_STRING + DEFAULT_VALUE + EMPTY_STRING + ", ");
    sb.append(COLUMN_IS_CLAIMED + TYPE_BOOLEAN + DEFAULT_VALUE + BOOLEAN_FALSE + ", ");
    sb.append(COLUMN_TAGS + TYPE_STRING + DEFAULT_VALUE + EMPTY_STRING + ", ");

    sb.append(COLUMN_UPLOAD_URL + TYPE_STRING + DEFAULT_VALUE + EMPTY_STRING + ", ");
    sb.append(COLUMN_UPLOAD_IN_PROGRESS + TYPE_BOOLEAN + DEFAULT_VALUE + BOOLEAN_FALSE);

    sb.append(")");
    
    Log.d(TAG, sb.toString());
    db.execSQL(sb.toString());
  }
  
}
