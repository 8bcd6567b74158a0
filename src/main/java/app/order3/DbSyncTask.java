/*
 * Downloads a list of server tables page by page into a temporary SQLite file. On success it adds
 * order tables, a table-version row and indexes, merges order rows, and copies the temporary file
 * over the account's database file. start() first requests the account key. onDataLoaded derives
 * both file paths from that key and queues the tables. Each table is prepared by startNextTable
 * and prepareTable, and its pages arrive in onJsonLoaded, which requests the next page, moves to
 * the next table or calls finishTask. Fields such as tableName, pageIndex, schemaVersion,
 * primaryKeys and the shared sqlBuilder carry state between these callbacks, so the callbacks must
 * run one at a time and in that order.
 */
package app.order3;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.order.OrderDatabase;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pricing.DataRequest;
import pricing.ErrorListener;

/**
 * Implements the downloader's callbacks. requestPage hands this object to fetch, so every page
 * result comes back into onJsonLoaded, onDataLoaded or onRequestError.
 */
public class DbSyncTask implements ErrorListener {
    /**
     * Shared scratch buffer for SQL text. Each builder clears it before appending. onJsonLoaded
     * builds the insert statement here and reads it back later, so no other builder may run
     * between those two steps.
     */
    private final StringBuilder sqlBuilder = new StringBuilder();
    /**
     * Display names taken from a resource array and indexed by tableIndex. Their order must match
     * the table queue returned by AppUtil.getTableNames, or progress messages will name the wrong
     * table.
     */
    private String[] tableNames;
    private Context context;
    private DataRequest downloader;
    private String cipherKey;
    private String accountKey;
    /**
     * Key columns for the current table. They are cleared for each table in prepareTable and set
     * either by mapSqlType or by the ProdAddition case in createTable.
     */
    private String[] primaryKeys;
    /**
     * Working copy in the cache directory that receives all downloads. It only replaces dbFile at
     * the end of a successful finishTask.
     */
    private File tempDbFile;
    private File dbFile;
    /**
     * Tables still to download. The remaining contents let start() resume a stopped run instead of
     * starting over.
     */
    private Deque<String> pendingTables;
    private ProgressListener listener;
    /**
     * Volatile because stop() may clear it from another thread. Each callback checks it first and
     * ends the task with the stopped message when it is false.
     */
    private volatile boolean running = false;
    /**
     * 某表过全接口版本*
     */
    private static final int[] supportedVersions = new int[]{5000, 5003, 5004, 5005, 5007, 5008, 5009, 5018
            , 5019, 5020, 5021, 5024, 5025, 5026, 5028, 5029, 5030, 5031, 5032};
    /**
     * Page number sent with the current request. It starts at 1, or at 0 for SetPriceSystem, and
     * grows by one for each full page received.
     */
    private int pageIndex = 1;
    private int recordCount = 0;
    private String tableName = "";
    /**
     * A page with at least this many rows is treated as full and triggers a request for the next
     * page. A shorter page ends the table.
     */
    private int pageSize = 1000;
    /**
     * Index of the current table in tableNames. It is set to -1 before the first table so that the
     * first increment gives 0.
     */
    private int tableIndex = 0;
    /**
     * Incremented once per table before the request is built. The first table therefore uses 4999,
     * the second 5000, and so on. The value is both sent to the server and checked against
     * supportedVersions.
     */
    private int schemaVersion = 4998;
    /**
     * Newest editTime already stored for the current table. In incremental mode it is sent so that
     * the server can return only newer rows.
     */
    private long lastEditTime = 0;
    /**
     * True when the current table's schemaVersion appears in supportedVersions. In that mode the
     * code keeps existing rows, uses REPLACE and applies delete flags.
     */
    private boolean incrementalSync = false;
    /**
     * Set in start() and used by finishTask to report the elapsed time.
     */
    private long startTime = 0;


    /**
     * The downloader is created and configured once here. The device UID becomes the AES key for
     * the hashed columns in onJsonLoaded.
     */
    public DbSyncTask(Context context) {

        this.context = context;
        downloader = PriceProviderFactory.createPriceProvider(context, 3);
        downloader.observeOn(false);
        cipherKey = AppUtil.getDeviceUid(context);
        tableNames = context.getResources().getStringArray(R.array.offlinetables);
    }

    /**
     * Pops the next table name and prepares it, or ends the run with success when the queue is
     * empty. If stop() has cleared running, it ends with the stopped message instead.
     */
    private void startNextTable() {
        if (!running) {
            finishTask(false, "任务已停止");
        } else if (!pendingTables.isEmpty()) {
            setTableName(pendingTables.pollFirst());
            tableIndex++;
            if (listener != null)
                listener.onProgress(false, true, tableIndex, recordCount, StringUtils.concat("开始下载", tableNames[tableIndex]));
            prepareTable();
        } else {
            finishTask(true, "下载完成");
        }
    }

    /**
     * Removes characters that would break an unquoted column name and doubles single quotes. For
     * example, "a-b(c)" becomes "abc" and "O'x" becomes "O''x".
     */
    private static String sanitizeName(String fieldName) {
        return fieldName.replace("/", "").
                replace("'", "''").
                replace("[", "").
                replace("]", "").
                replace("%", "").
                replace("&", "").
                replace("-", "").
                replace("(", "").
                replace(")", "").
                replace("|", "");
    }

    /**
     * Builds a REPLACE statement whose column list is named explicitly. For example, cells
     * {"ID","Name"} on table T give "REPLACE INTO T (ID,Name) values (?,?)". At least one cell is
     * expected, because the final deleteCharAt removes the trailing comma. The result stays in
     * sqlBuilder for later use.
     */
    private String buildReplaceSql(String[] cells) {
        sqlBuilder.delete(0, sqlBuilder.length())
                .append("REPLACE INTO ").append(tableName).append(" (");
        for (String field : cells) {
            sqlBuilder.append(sanitizeName(field)).append(',');
        }
        sqlBuilder.deleteCharAt(sqlBuilder.length() - 1).append(") values (");
        for (String field : cells) {
            sqlBuilder.append("?,");
        }
        sqlBuilder.deleteCharAt(sqlBuilder.length() - 1).append(")");
        return sqlBuilder.toString();
    }


    private static Deque<String> getTableQueue() {
        return AppUtil.getTableNames();
    }

    /**
     * Each caller opens its own connection to the temporary file and closes it when done.
     */
    private SQLiteDatabase openTempDatabase() {
        return openDb(tempDbFile);
    }


    /**
     * Resets the per-table state and decides between a full and an incremental download. A full
     * download, or an incremental one with no stored rows, drops the table so it is rebuilt from
     * scratch.
     */
    private void prepareTable() {
        schemaVersion++;
        //全接口
        primaryKeys = null;
        // binarySearch requires supportedVersions to stay sorted in ascending order. If a version
        // were added out of order, some lookups would miss it.
        incrementalSync = Arrays.binarySearch(supportedVersions, schemaVersion) >= 0;
        //保持最新数据
        if (incrementalSync) lastEditTime = queryLastEditTime();
        if (!incrementalSync || lastEditTime == 0) dropTable();
        // Resetting recordCount here makes each table's progress count start from zero.
        pageIndex = ("SetPriceSystem".equals(tableName)) ? 0 : 1;
        recordCount = 0;
        requestPage();
    }

    /**
     * The table name is appended unquoted. "if exists" makes the drop a no-op for a table that was
     * never downloaded.
     */
    private void dropTable() {
        sqlBuilder.delete(0, sqlBuilder.length());
        SQLiteDatabase db = openTempDatabase();
        sqlBuilder.append("drop table if exists ").append(tableName);
        db.execSQL(sqlBuilder.toString());
        db.close();
    }

    /**
     * Reads the largest editTime in the current table. Any SQLiteException, such as a missing
     * table or a missing column, is printed and yields 0.
     */
    private long queryLastEditTime() {
        SQLiteDatabase db = null;
        try {
            db = openTempDatabase();
            Cursor cursor = db.rawQuery("select editTime from " + tableName + " order by editTime desc limit 1", new String[]{});
            if (cursor.moveToFirst()) {
                long time = cursor.getLong(0);
                cursor.close();
                return time;
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        return 0;
    }

    /**
     * Writes a single row with ID 0 into tablesinfo. Every table column gets the current time in
     * milliseconds, and httpurl gets the stored "neturladd" preference or its default. Because the
     * statement is REPLACE, a rerun overwrites that same row.
     */
    private void insertTableInfo() {
        SQLiteDatabase db = null;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sqlBuilder.delete(0, sqlBuilder.length());
            db = openTempDatabase();
            sqlBuilder.append("REPLACE INTO ").append("tablesinfo (ID,");
            Deque<String> tableNames = AppUtil.getTableNames();
            for (Object name : tableNames.toArray()) {
                sqlBuilder.append(name.toString()).append(",");
            }
            sqlBuilder.append("httpurl");
            sqlBuilder.append(") values (?,");
            Date date = new Date();
            // The array holds one value for ID, one per table, and one for httpurl, which is why
            // its length is the table count plus 2.
            String[] newVers = new String[tableNames.size() + 2];
            newVers[0] = "0";
            for (int i = 0; i < tableNames.size(); i++) {
                newVers[i + 1] = date.getTime() + "";
                sqlBuilder.append("?,");
            }
            sqlBuilder.append("?");
            sqlBuilder.append(')');
            newVers[newVers.length - 1] = sp.getString("neturladd", "203.0.113.10:32023");
            db.execSQL(sqlBuilder.toString(), newVers);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * Synchronized together with the callbacks so that a page request never starts while another
     * callback is still changing state.
     */
    private synchronized void requestPage() {
        if (!running) finishTask(false, "任务已停止");
        else downloader.fetch(this, buildRequest(), false);
    }

    /**
     * Chooses the request arguments from the current table. A null or empty tableName produces the
     * account-key request used by start(). Only the default branch sends schemaVersion, pageSize
     * and pageIndex, and it adds lastEditTime in incremental mode.
     */
    private String buildRequest() {
        String request = "";
        if (StringUtils.isEmpty(tableName)) {
            request = CommonData.joinArgs(103);
        } else {
            switch (tableName) {
                case "ZTlist":
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    request = CommonData.joinArgs("ztlist", cipherKey, sp.getString("telnumber", ""));
                    break;
                case "SetPriceSystem":
                    request = CommonData.joinArgs(5027, pageIndex);
                    break;
                case "ProductStorePrice":
                    request = CommonData.joinArgs(5028);
                    break;
                case "companyinfo":
                    request = CommonData.joinArgs(104, "");
                    break;
                default:
                    if (incrementalSync)
                        request = CommonData.joinArgs(schemaVersion, pageSize, pageIndex, lastEditTime);
                    else
                        request = CommonData.joinArgs(schemaVersion, pageSize, pageIndex);
                    break;
            }
        }
        return request;
    }

    /**
     * openOrCreateDatabase creates the file if it does not exist. The isOpen check turns an
     * unopened handle into a SQLiteException that callers already catch.
     */
    private static SQLiteDatabase openDb(File file) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        if (!db.isOpen()) throw new SQLiteException("db is not open");
        return db;
    }


    /**
     * Maps a server type to a SQLite type. In incremental mode, a column typed "autoinc" or named
     * "s_id" becomes the single primary key and gets INTEGER; if several match, the last one wins.
     * Otherwise any type containing "int" becomes INTEGER, so "bigint" gives INTEGER and "varchar"
     * gives TEXT.
     */
    private String mapSqlType(String colName, String type) {
        String sqlType;
        if (incrementalSync
                && ("autoinc".equals(type.toLowerCase()) || "s_id".equals(colName.toLowerCase()))) {
            primaryKeys = new String[1];
            primaryKeys[0] = colName;
            sqlType = "INTEGER";
        } else
            sqlType = type != null && type.toLowerCase().contains("int") ?
                    "INTEGER" : "TEXT";
        return sqlType;
    }

    /**
     * Builds a positional insert without column names, such as "insert into T values(?,?)". This
     * works only because the table was created from the same field list in the same order.
     */
    private String buildInsertSql(String[] cells) {
        sqlBuilder.delete(0, sqlBuilder.length())
                .append("insert into ").append(tableName).append(" values(");
        for (String s : cells) {
            sqlBuilder.append("?,");
        }
        sqlBuilder.deleteCharAt(sqlBuilder.length() - 1).append(')');
        return sqlBuilder.toString();
    }

    /**
     * Runs a probe query on every queued table, so a missing table throws SQLiteException to the
     * caller. It then returns the file path and, only for file names containing "{", the ZTlist
     * row whose account column matches the part of the name before the brace (compared in
     * lowercase), plus httpurl if requested.
     */
    public static Map<String, String> readDbInfo(File file, boolean readHttpUrl) {
        Iterator<String> tables = getTableQueue().iterator();
        SQLiteDatabase db = openDb(file);
        Map<String, String> infoMap = new HashMap<>();
        try {
            while (tables.hasNext()) {
                String tableName = tables.next();
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("select 1 from ").append(tableName).append(" limit 1");
                Cursor cursor = db.rawQuery(sqlBuilder.toString(), new String[0]);
                cursor.close();
            }

            infoMap.put("File", file.getAbsolutePath());
            String fName = file.getName();
            if (fName.contains("{")) {
                Cursor cursor = db.rawQuery("select * from ZTlist where lower(帐套标识) = ?",
                        new String[]{fName.substring(0, fName.indexOf("{")).toLowerCase()});
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        infoMap.put(cursor.getColumnName(i),
                                cursor.getString(i));
                    }
                }
                cursor.close();
                if (readHttpUrl) {
                    cursor = db.rawQuery("select httpurl from tablesinfo limit 1", new String[]{});
                    if (cursor.moveToFirst()) infoMap.put("httpurl", cursor.getString(0));
                    cursor.close();
                }
            }
        } finally {
            if (db != null) db.close();
        }
        return infoMap;
    }

    /**
     * Merges order rows between the given database and the order database at accountKey + ".db".
     * That file sits in the same directory as dbFile. If the given database has no orderMain rows,
     * rows are copied into it; otherwise its rows are copied out to the order database. Both
     * handles are closed here.
     */
    private void syncOrders(SQLiteDatabase db, boolean recreate) {
        SQLiteDatabase orderDb = null;
        Cursor cursor = null;
        try {
            orderDb = OrderDatabase.openExternalDatabase(
                    context,
                    new File(context.getExternalFilesDir("") == null
                            ? context.getFilesDir() : context.getExternalFilesDir(""), accountKey + ".db"));
            if (orderDb == null) return;
            cursor = db.rawQuery("select count(*) as count from orderMain", new String[]{});
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) == 0) {
                    db.beginTransaction();
                    copyTable("orderMain", orderDb, db, context.getString(R.string.updatemain));
                    copyTable("orderGoodsList", orderDb, db, context.getString(R.string.updategoods));
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } else {
                    orderDb.beginTransaction();
                    copyTable("orderMain", db, orderDb, context.getString(R.string.updatemain));
                    copyTable("orderGoodsList", db, orderDb, context.getString(R.string.updategoods));
                    orderDb.setTransactionSuccessful();
                    orderDb.endTransaction();
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            // On a SQL error, this migrates the order tables in both databases from the resource
            // statements and retries once. Passing false stops further recursion.
            if (recreate) {
                OrderDatabase.migrateTable(orderDb, "orderMain",
                        context.getString(R.string.creatmaintable));
                OrderDatabase.migrateTable(orderDb, "orderGoodsList",
                        context.getString(R.string.creatgoodstable));
                OrderDatabase.migrateTable(db, "orderMain",
                        context.getString(R.string.creatmaintable));
                OrderDatabase.migrateTable(db, "orderGoodsList",
                        context.getString(R.string.creatgoodstable));
                syncOrders(db, false);
            }
        } finally {
            if (cursor != null) cursor.close();
            // endTransaction without setTransactionSuccessful rolls back any copy that was cut
            // short by an exception.
            if (db != null && db.isOpen()) {
                if (db.inTransaction()) db.endTransaction();
                db.close();
            }
            if (orderDb != null && orderDb.isOpen()) {
                if (orderDb.inTransaction()) orderDb.endTransaction();
                orderDb.close();
            }
        }
    }

    private void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Compares canonical paths, so a key such as "../x" that resolves outside the directory is
     * rejected. The trailing separator keeps a sibling like "files2" from matching "files".
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sizes the argument array by counting '?' in insertSql, then runs insertSql once per row of
     * readDb's table, filling arguments in column order. The row's column count must not exceed
     * the number of placeholders.
     */
    private static void copyTable(String tableName, SQLiteDatabase readDb, SQLiteDatabase writeDb, String insertSql) {
        char[] sqlChars = insertSql.toCharArray();
        int count = 0;
        for (char c : sqlChars) {
            if (c == '?') count++;
        }
        Cursor cursor = readDb.rawQuery("select * from " + tableName, new String[]{});
        if (cursor.moveToFirst()) {
            String[] newVers = new String[count];
            while (!cursor.isAfterLast()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    newVers[i] = StringUtils.toText((Object) cursor.getString(i));
                }
                writeDb.execSQL(insertSql, newVers);
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * The map iterates in the server's field order because onJsonLoaded passes a LinkedHashMap.
     * For example, {ID:INTEGER, Name:TEXT} with key ID gives "create table if not exists T (ID
     * INTEGER,Name TEXT,PRIMARY KEY(ID))". "if not exists" keeps the existing table and its rows
     * on later pages and in incremental runs.
     */
    private void createTable(Map<String, String> sqlTypes) {
        SQLiteDatabase db = openTempDatabase();
        sqlBuilder.delete(0, sqlBuilder.length());
        sqlBuilder.append("create table if not exists ").append(tableName).append(" (");
        for (String colName : sqlTypes.keySet()) {
            sqlBuilder.append(sanitizeName(colName))
                    .append(' ').append(sqlTypes.get(colName)).append(',');
        }
        switch (tableName) {
            case "ProdAddition":
                // ProdAddition always gets the composite key. This also sets primaryKeys, so
                // delete flags for that table can use both key columns.
                primaryKeys = new String[]{"prod_id", "dwid"};
                sqlBuilder.append("PRIMARY KEY(prod_id,dwid),");
                break;
            default:
                if (primaryKeys != null) {
                    sqlBuilder.append("PRIMARY KEY(");
                    for (String key : primaryKeys) {
                        sqlBuilder.append(key).append(',');
                    }
                    sqlBuilder.deleteCharAt(sqlBuilder.length() - 1).append("),");
                }
                break;
        }
        // Removes the comma left after the last column or after the key clause, then closes the
        // column list.
        sqlBuilder.deleteCharAt(sqlBuilder.length() - 1).append(')');
        db.execSQL(sqlBuilder.toString());
        db.close();
    }


    /**
     * Always clears running and reports to the listener, whatever happens. On success, the merge
     * and file copy run only if the temporary database has a ZTlist row with a "帐套名称" value.
     * Without that row, success is still reported, with the unformatted message.
     */
    private void finishTask(boolean success, String msg) {
        SQLiteDatabase db = null;
        try {
            if (success) {
                Map<String, String> info = readDbInfo(tempDbFile, false);
                if (info.get("帐套名称") != null) {
                    db = openTempDatabase();
                    // The order tables, tablesinfo and indexes are created in the temporary file
                    // before the merges. That way the copied file already contains them.
                    db.execSQL(context.getResources().getString(R.string.creatmaintable));
                    db.execSQL(context.getResources().getString(R.string.creatgoodstable));
                    createTablesInfo(getTableQueue().toArray());
                    insertTableInfo();
                    OrderDatabase.execAll(db, context.getResources().getStringArray(R.array.tableindex));
                    db.close();
                    db = openDb(dbFile);
                    // The existing account database is merged first, then the temporary one.
                    // Orders held only in the old file can then reach the temporary file before it
                    // is copied over dbFile.
                    syncOrders(db, true);
                    db.close();
                    db = openTempDatabase();
                    syncOrders(db, true);
                    db.close();
                    AppUtil.copyFile(tempDbFile, dbFile);
                    BaseApplication.setFile(dbFile);
                    PermissionManager.clearCache();
                    // Elapsed time in whole seconds. For example, 125 seconds is reported as 2
                    // minutes 5 seconds. Exactly 60 seconds still uses the seconds-only form,
                    // because the test is strictly greater than 60.
                    long costTime = (System.currentTimeMillis() - startTime) / 1000;
                    if (costTime > 60) {
                        msg = String.format(Locale.CHINA, "%s,耗时%d分%d秒", msg, costTime / 60, costTime % 60);
                    } else {
                        msg = String.format(Locale.CHINA, "%s,耗时%d秒", msg, costTime);
                    }
                    tempDbFile.delete();
                }
            }
        } catch (Exception uf) {
            uf.printStackTrace();
            // Any failure during the merge or copy turns the result into a failure, with a message
            // chosen by exception type.
            success = false;
            if (uf instanceof SQLiteException)
                msg = "数据处理过程中发生出错";
            else if (uf instanceof IllegalFormatException)
                msg = "执行参数不匹配";
            else
                msg = "发生预料外的错误";
        } finally {
            if (db != null && db.isOpen()) db.close();
            running = false;
            if (listener != null) listener.onProgress(true, success, tableIndex, recordCount, msg);

        }
    }

    /**
     * Recreates tablesinfo from scratch with an integer ID key, one real column per queued table
     * and a text httpurl column. This matches the row that insertTableInfo writes.
     */
    private void createTablesInfo(Object[] tableNames) {
        sqlBuilder.delete(0, sqlBuilder.length());
        SQLiteDatabase db = openTempDatabase();
        db.execSQL("drop table if exists tablesinfo");
        sqlBuilder.append("create table if not exists ").append("tablesinfo (");
        sqlBuilder.append("ID INTEGER PRIMARY KEY,");
        for (Object name : tableNames) {
            sqlBuilder.append(name.toString()).append(" real,");
        }
        sqlBuilder.append("httpurl").append(" ").append("Text)");
        db.execSQL(sqlBuilder.toString());
        db.close();
    }

    /**
     * Returns true, meaning drop and recreate, when the table's column count differs from the new
     * field count. It also returns true when the query fails, for example because the table does
     * not exist.
     */
    private boolean needsRebuild(int newColumnCnt) {
        SQLiteDatabase db = null;
        boolean result = true;
        try {
            db = openTempDatabase();
            sqlBuilder.delete(0, sqlBuilder.length()).append("select * from ").
                    append(tableName).append(" limit 1");
            Cursor cursor = db.rawQuery(sqlBuilder.toString(), new String[]{});
            if (cursor.getColumnCount() == newColumnCnt) {
                result = false;
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
        return result;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Cancels using a freshly built request string, which matches the pending request only while
     * tableName and the paging fields are unchanged. Clearing running makes the next callback end
     * the task with the stopped message.
     */
    public void stop() {
        if (running) {
            downloader.cancel(buildRequest());
            running = false;
        }

    }

    /**
     * A fresh run, with no queue or no temporary file, first requests the account key with
     * tableName null. Otherwise it re-requests the current page of the current table and keeps the
     * tables already downloaded.
     */
    public void start() {
        if (!running) {
            running = true;
            if (StringUtils.isEmpty(pendingTables) || tempDbFile == null) {
                //initialize
                downloader.withResponseFlag(false);
                tableName = null;
                startTime = System.currentTimeMillis();
                downloader.fetch(this, buildRequest(), false);
            } else {
                //continue
                requestPage();
            }
        }
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void onRequestError(String message, Exception e) {
        if (!running) finishTask(false, "任务已停止");
        else if (e != null) {
            if (e instanceof SQLiteException) message = "执行数据插入时失败";
            else if (e instanceof JSONException) message = "数据解析失败";
            else if (e instanceof IOException) message = "连接服务器失败";
            finishTask(false, message);
        } else finishTask(false, message);
    }

    @Override
    public synchronized void onDataLoaded(List<Map<String, String>> list, String[] cols, boolean empty) {
        if (!running) finishTask(false, "任务已停止");
        else if (!empty) {
            String key = BaseApplication.isSuperUser() ? list.get(0).get("key") :
                    list.get(0).get("KEY");
            File dataDir = context.getExternalFilesDir("") == null
                    ? context.getFilesDir() : context.getExternalFilesDir("");
            File newDbFile = new File(dataDir, key + ".db");
            File newTempDbFile = new File(context.getCacheDir(), key + ".temp.db");
            if (!isInsideDir(dataDir, newDbFile) || !isInsideDir(context.getCacheDir(), newTempDbFile)) {
                finishTask(false, "获取账套标识失败");
                return;
            }
            accountKey = key;
            dbFile = newDbFile;
            tempDbFile = newTempDbFile;
            // Any leftover temporary file is deleted so that a failed copy below leaves no stale
            // data. In that case the run continues from an empty temporary database.
            if (tempDbFile.exists()) tempDbFile.delete();
            if (dbFile.exists()) {
                try {
                    AppUtil.copyFile(dbFile, tempDbFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            downloader.withResponseFlag(true);
            // tableIndex is -1 and schemaVersion is 4998 here because startNextTable and
            // prepareTable each increment them before their first use.
            pendingTables = new ArrayDeque<>(getTableQueue());
            tableIndex = -1;
            schemaVersion = 4998;
            startNextTable();
        } else {
            finishTask(false, "获取账套标识失败");
        }
    }

    @Override
    public synchronized void onJsonLoaded(JSONObject json) {
        if (!running) finishTask(false, "任务已停止");
        else {
            SQLiteDatabase db = null;
            try {
                db = openTempDatabase();

                //读取字段信息
                JSONArray fields = json.getJSONArray("D_Fields");
                String[] cells = new String[fields.length()];
                Map<String, String> sqlTypes = new LinkedHashMap<>();
                for (int i = 0; i < fields.length(); i++) {
                    cells[i] = fields.getJSONArray(i).getString(0);
                    sqlTypes.put(cells[i],
                            mapSqlType(fields.getJSONArray(i).getString(0), fields.getJSONArray(i).getString(1)));
                }
                // Only the first page checks whether the table's columns changed. When they did,
                // the table is rebuilt and the same page is requested again with lastEditTime 0,
                // so the server returns the rows without the edit-time filter.
                if (pageIndex <= 1) {
                    //判断字段是否有变
                    if (incrementalSync && needsRebuild(fields.length())) {
                        dropTable();
                        createTable(sqlTypes);
                        lastEditTime = 0;
                        requestPage();
                        return;
                    } else createTable(sqlTypes);
                }
                boolean hasDelCol = false;
                int delColIndex = -1;
                // The search runs from the last column backwards, so if several columns are named
                // bDel in any case, the last one is used.
                for (int i = cells.length - 1; i >= 0; i--) {
                    if ("bDel".equalsIgnoreCase(cells[i].toLowerCase())) {
                        hasDelCol = true;
                        delColIndex = i;
                        break;
                    }
                }
                // Local deletes need incremental mode, a bDel column and known key columns.
                // Without all three, flagged rows are only skipped and never written.
                boolean localDel = incrementalSync && hasDelCol && primaryKeys != null && primaryKeys.length > 0;
                int[] keyIndex = new int[]{};
                String condition = "";
                if (localDel) {
                    keyIndex = new int[primaryKeys.length];
                    sqlBuilder.delete(0, sqlBuilder.length());
                    for (int i = 0; i < primaryKeys.length; i++) {
                        // Finds each key's position in the field list. The condition then reads
                        // "key =? and key2 =?" with arguments taken in the same order.
                        keyIndex[i] = Arrays.asList(sqlTypes.keySet().toArray()).indexOf(primaryKeys[i]);
                        sqlBuilder.append(primaryKeys[i]).append(" =? ");
                        if (i != primaryKeys.length - 1)
                            sqlBuilder.append(" and ");
                    }
                    condition = sqlBuilder.toString();
                }
                JSONArray datas = json.getJSONArray("D_Data");
                if (datas.length() > 0) {
                    // All rows of a page go into one transaction. If it fails, the finally block
                    // rolls it back and nothing from this page is kept.
                    db.beginTransaction();
                    if (incrementalSync) {
                        // The statement stays in sqlBuilder and is read at the execSQL below.
                        // Nothing between these two points may reuse sqlBuilder.
                        buildReplaceSql(cells);
                        // For these tables, before any replace, all local rows of each card type
                        // found in column 1 of the page are deleted. Cards missing from the new
                        // data therefore do not remain.
                        if ("VIPCardProdJF".equals(tableName) || "VIPCardProddis".equals(tableName)) {
                            String cardTypeId = "";
                            for (int i = 0; i < datas.length(); i++) {
                                if (!cardTypeId.equals(datas.getJSONArray(i).getString(1))) {
                                    cardTypeId = datas.getJSONArray(i).getString(1);
                                    db.delete(tableName, "CardType_ID =?", new String[]{cardTypeId});
                                }
                            }
                        }
                    } else {
                        buildInsertSql(cells);
                    }
                    for (int j = 0; j < datas.length(); j++) {
                        for (int i = 0; i < cells.length; i++) {
                            cells[i] = datas.getJSONArray(j).getString(i);
                        }
                        if (delColIndex >= 0 && "1".equals(cells[delColIndex])) {
                            if (localDel) {
                                String[] args = new String[keyIndex.length];
                                for (int k = 0; k < keyIndex.length; k++) {
                                    args[k] = datas.getJSONArray(j).getString(keyIndex[k]);
                                }
                                db.delete(tableName, condition, args);
                            }
                        } else {
                            // For UserList column 3 and VipCards column 9, only an MD5 of the
                            // Base64-encoded AES ciphertext is stored, keyed by the device UID.
                            // The same transform must be applied to any value compared against
                            // them.
                            if ("UserList".equals(tableName))
                                cells[3] = AppUtil.md5(Base64.encodeToString(
                                        AppUtil.encryptAes(cells[3].getBytes(), cipherKey.getBytes()), Base64.DEFAULT));
                            else if ("VipCards".equals(tableName))
                                cells[9] = AppUtil.md5(Base64.encodeToString(
                                        AppUtil.encryptAes(cells[9].getBytes(), cipherKey.getBytes()), Base64.DEFAULT));
                            db.execSQL(sqlBuilder.toString(), cells);
                        }
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    // Counts every row in the page, including rows skipped or deleted because of
                    // the bDel flag.
                    recordCount += datas.length();

                    // A full page means more may follow. pageIndex is increased before the
                    // message, so the message shows the page being requested.
                    if (datas.length() >= pageSize) {
                        pageIndex++;
                        if (listener != null)
                            listener.onProgress(false, false, tableIndex, recordCount, StringUtils.concat("正在读取",
                                    tableNames[tableIndex], "第", pageIndex, "页"));
                        requestPage();
                    } else if (!pendingTables.isEmpty()) {
                        if (listener != null)
                            listener.onProgress(false, true, tableIndex, recordCount, StringUtils.concat("下载", tableNames[tableIndex], "完成"));
                        startNextTable();
                    } else
                        finishTask(true, "下载成功");
                } else if (pendingTables.isEmpty())
                    finishTask(true, "下载成功");
                else {
                    if (listener != null)
                        listener.onProgress(false, true, tableIndex, recordCount, StringUtils.concat("下载", tableNames[tableIndex], "完成"));
                    startNextTable();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A response that fails to parse but has a "Result" field is shown to the user
                // with that text.
                if (json.has("Result")) {
                    try {
                        finishTask(false, json.getString("Result"));
                    } catch (JSONException er) {
                        finishTask(false, "数据解析失败");
                    }
                } else
                    finishTask(false, "数据解析失败");
            } catch (SQLiteException e) {
                e.printStackTrace();
                finishTask(false, "数据插入失败");
            } finally {
                if (db != null) {
                    // Still being in a transaction here means an exception came before
                    // setTransactionSuccessful, so this ends the transaction with a rollback.
                    if (db.inTransaction()) db.endTransaction();
                    db.close();
                }
            }

        }
    }

    /**
     * The first argument marks the final call. In intermediate calls, the second argument is true
     * when a table starts or ends and false for page progress.
     */
    public interface ProgressListener {
        void onProgress(boolean isFinish, boolean isSuccess, int tableIndex, int count, String msg);
    }
}
