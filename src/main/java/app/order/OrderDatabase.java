/*
 * Stores orders in a local SQLite file with an order header table and a goods detail table. When
 * external storage is mounted, it copies every save, update and server-result write into a second
 * file with the same name in the public Downloads directory. Each public write method first runs a
 * private worker on the helper's writable database, then opens the backup and runs the same worker
 * on it. Each worker runs in one transaction and closes the database it was given. Schema
 * creation, step-by-step upgrades and downgrades are applied to both files. A single static
 * StringBuilder is shared by the insert, migration and drop code.
 */
package app.order;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.SparseIntArray;

import app.order3.AppUtil;
import app.order3.ParcelableList;
import app.order3.PriceCalculator;
import app.order3.StringUtils;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 对订单进行基本的操作，封装一些SQL，提供数据访问对象的接口
 * <br>写入本地数据库的同时，也会写入下载目录中的备份数据库
 */
public class OrderDatabase extends SQLiteOpenHelper {

    /**
     * Used to read the SQL strings and key arrays from resources. It is assigned after the
     * superclass constructor, which is safe because the helper callbacks only run when a database
     * is first requested.
     */
    private Context context;
    /**
     * Its absolute path opens the main database, and only its file name is reused for the backup
     * file in Downloads.
     */
    private File databaseFile;
    /**
     * Shared by every instance and by the static methods. Each user clears it before building, and
     * insertGoodsRow executes whatever insertOrderInto last left in it, so no other code may touch
     * it between those two steps.
     */
    private static final StringBuilder sqlBuilder = new StringBuilder();

    /**
     * 获取对指定备份数据库的引用
     * @param context
     * @param databaseFile 数据库文件，备份数据库使用其文件名
     * @return SQLiteDatabase
     */
    public static SQLiteDatabase openExternalDatabase(Context context, File databaseFile) {
        // Returns null when storage is not mounted, the Downloads directory is missing, or the
        // opened database reports itself closed.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File external = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (external != null && external.exists()) {
                // The backup keeps only the main file's name, for example a main file named
                // orders.db maps to Downloads/orders.db.
                external = new File(external, databaseFile.getName());
                SQLiteDatabase backup = SQLiteDatabase.openOrCreateDatabase(external,null);
                if (backup.isOpen()) {
                    // 创建表的结构
                    backup.execSQL(context.getResources().getString(R.string.creatmaintable));
                    backup.execSQL(context.getResources().getString(R.string.creatgoodstable));
                    // The caller owns the returned handle; the worker methods close it in their
                    // finally blocks.
                    return backup;
                }
            }
        }
        return null;
    }

    /**
     * 以?和','的形式给字符串增加生成占位符，并以')'结尾
     * @param count 要生成的占位符个数
     */
    private static void appendPlaceholders(final int count) {
        // For a count of 3 the loop appends "?,?,?,", then the trailing comma is replaced so the
        // builder ends with "?,?,?)". With a count of zero the deletion removes whatever character
        // came before, such as the opening parenthesis.
        for (int i = 0; i < count; i++) {
            sqlBuilder.append("?,");
        }
        sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
        sqlBuilder.append(')');
    }

    /**
     * Only forwards to SQLiteOpenHelper; the public constructor must be used so the fields get
     * set.
     */
    private OrderDatabase(Context context, String path, SQLiteDatabase.CursorFactory factory, int version) {
        super(context,path,factory,version);
    }

    public OrderDatabase(Context context, File databaseFile) {
        // Version 22 is the schema version that onCreate and onUpgrade also stamp on the backup.
        // Opening is lazy, so create, upgrade or downgrade runs on the first getReadableDatabase
        // or getWritableDatabase call.
        this(context,databaseFile.getAbsolutePath(),null,22);
        this.context = context;
        this.databaseFile = databaseFile;
    }

    /**
     * 当数据库第一次创建时被调用
     * @param db SQLiteDatabase
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the main tables before the backup is touched, so a missing backup never blocks
        // creation.
        db.execSQL(context.getResources().getString(R.string.creatmaintable));
        db.execSQL(context.getResources().getString(R.string.creatgoodstable));

        // A backup that already exists keeps its data, and only its schema is brought up to date.
        SQLiteDatabase backup = openExternalDatabase(context,databaseFile);
        if (backup != null){
            backup.execSQL(context.getResources().getString(R.string.creatmaintable));
            backup.execSQL(context.getResources().getString(R.string.creatgoodstable));
            // A newly created backup reports version 0. onUpgrade treats 0 as cases 0–4: it drops
            // and recreates both tables, then the version is stamped to 22 so the next open skips
            // this step.
            if (backup.getVersion() < 22) {
                onUpgrade(backup,backup.getVersion(),22);
                backup.setVersion(22);
            }
            backup.close();
        }
    }

    /**
     * 按照建表语句重新生成数据表，并将原表中仍存在的字段数据复制到新表。
     * <blockquote>不在新定义中的字段将被丢弃，新增字段的值为空字符串
     * <br>步骤：原表改名为临时表，按新定义建表，
     * 再以 insert into T (k1,k2,k3) select ... from Tmp 的形式复制数据，最后删除临时表
     * </blockquote>
     * @param database 指定的数据库
     * @param tableName 新旧数据库共有的表名
     * @param createSQL 创建指定表格的SQL语句，使用该表格发生变化的结构定义
     */
    public static void migrateTable(SQLiteDatabase database, String tableName, String createSQL) {
        try {
            // The temporary name is the table name plus "tmp", for example orderMain becomes
            // orderMaintmp.
            final String tmpTableName = tableName+"tmp";

            // Removes a temporary table left by an earlier interrupted run, so the rename cannot
            // collide with it.
            database.execSQL(String.format(Locale.CHINA,"drop table if exists %s",tmpTableName));
            database.execSQL(String.format(Locale.CHINA,"alter table %s rename to %s",tableName,tmpTableName));
            // After the rename the original name is free, so this drop does nothing in the normal
            // case and only guards the create that follows.
            database.execSQL("drop table if exists "+tableName);

            // 创建新的数据库表
            database.execSQL(createSQL);

            sqlBuilder.delete(0,sqlBuilder.length());
            sqlBuilder.append("insert into ").append(tableName).append(" (");
            // Reads the new table's column names from an empty query. Their order fixes both the
            // insert column list and the select list built below.
            Cursor table = database.rawQuery("select * from "+tableName,new String[0]);
            String[] names = table.getColumnNames();
            table.close();

            for (String name:names) {
                sqlBuilder.append(name).append(',');
            }
            sqlBuilder.deleteCharAt(sqlBuilder.length()-1);

            sqlBuilder.append(") select ");
            table = database.rawQuery(String.format(Locale.CHINA,"select * from %s limit 1",tmpTableName),new String[0]);
            for (String name:names) {
                // A column missing from the old table is filled with an empty string. For new
                // columns (a,b,c) and old columns (a,c), the statement becomes "insert into T
                // (a,b,c) select a,'' as b,c from Ttmp". Old-only columns are lost when the
                // temporary table is dropped.
                if (table.getColumnIndex(name) < 0){
                    sqlBuilder.append("'' as ").append(name).append(',');
                }else {
                    sqlBuilder.append(name).append(',');
                }
            }
            table.close();
            sqlBuilder.deleteCharAt(sqlBuilder.length()-1);
            sqlBuilder.append(" from ").append(tmpTableName);
            database.execSQL(sqlBuilder.toString());
            database.execSQL(String.format(Locale.CHINA,"drop table if exists %s",tmpTableName));
            sqlBuilder.delete(0,sqlBuilder.length());
        } catch (SQLiteException e) {
            // Failures are printed and not rethrown, so callers such as onUpgrade continue with
            // their next step.
            e.printStackTrace();
        }

    }

    /**
     * 快捷执行多条语句
     */
    public static void execAll(SQLiteDatabase database, String... statements){
        // Runs statements in the given order with no transaction; the first failure throws and the
        // remaining statements are skipped.
        for (String statement:statements) {
            database.execSQL(statement);
        }
    }

    /**
     * 将Bundle转换为表格中的数据记录，即插入数据
     * @param order Bundle
     * @param database SQLiteDatabase
     * @return String 新插入订单的s_ID，在sqlite中为文本类型
     * @throws SQLiteException 插入失败或是出现其他问题时抛出异常
     */
    @SuppressWarnings("unchecked")
    private String insertOrderInto(Bundle order, final SQLiteDatabase database) {
        // Returns the s_ID read back after the header insert. The given database is always closed
        // in the finally block, so every call needs its own freshly opened handle.
        String s_ID = "0";
        try {
            // Order type id 101 makes list1 rows carry outorin -1; any other value, including the
            // default of 1 when the key is absent, gives 0.
            final boolean isChuku = order.getInt("ordertypeid",1) == 101;
            database.beginTransaction();

            // The insert uses positional values with no column names, so the order of this key
            // array must match the orderMain column order exactly.
            String[] keyArray = context.getResources().getStringArray(R.array.maintablekey);
            String[] valueArray = new String[keyArray.length];

            sqlBuilder.delete(0,sqlBuilder.length());
            sqlBuilder.append("insert into orderMain values (");
            appendPlaceholders(keyArray.length);

            valueArray[0] = null;// s_ID由数据库自动生成，必须为null
            for (int i=1; i<keyArray.length; i++) {
                // Index 0 is skipped so the generated s_ID is kept; every other value is looked up
                // in the bundle by key and converted with StringUtils.toText.
                valueArray[i] = StringUtils.toText(order.get(keyArray[i]));
            }

            // Slot 43 receives a random UUID when the order supplied none. updateOrderInto writes
            // the order's UUID into the same slot.
            valueArray[43] = valueArray[43].isEmpty() ? UUID.randomUUID().toString() : valueArray[43];

            database.execSQL(sqlBuilder.toString(),valueArray);

            // 查找新插入的记录
            Cursor lastInsert = database.rawQuery("select s_ID from orderMain order by s_ID DESC limit 1",new String[0]);
            if (lastInsert.moveToFirst()) {
                keyArray = context.getResources().getStringArray(R.array.goodstablekey);
                valueArray = new String[keyArray.length];
                // Slot 1 of the goods row array holds the parent s_ID. insertGoodsRow only fills
                // from index 2 on, so this value is kept for every detail row.
                valueArray[1] = lastInsert.getString(0);
                s_ID = valueArray[1];
                // 打印商品表的字段名
                lastInsert.close();
                // Only prints the goods table's column names to standard output; it does not
                // affect what is written.
                lastInsert = database.rawQuery("select * from orderGoodsList limit 1",new String[0]);
                for (int i = 0; i < lastInsert.getColumnCount(); i++) {
                    System.out.print(lastInsert.getColumnName(i)+",");
                }
                valueArray[keyArray.length-1] = null;
            }
            lastInsert.close();
            // Throws when slot 1 is null. The finally block then ends the transaction without
            // marking it successful, which rolls back the header insert.
            if (valueArray[1] == null)
                throw new SQLiteException("数据插入失败");

            sqlBuilder.delete(0,sqlBuilder.length());
            sqlBuilder.append("insert into orderGoodsList values (");
            // From here on the builder holds the goods insert that insertGoodsRow executes for
            // each item.
            appendPlaceholders(keyArray.length);

            Parcelable parcelable1 = order.getParcelable("list1");
            // When list1 is absent or not a ParcelableList, the empty list means no detail rows
            // are written for it.
            List<Map<String,String>> goodsList1 = Collections.EMPTY_LIST;
            if (parcelable1 instanceof ParcelableList) {
                goodsList1 = ((ParcelableList<Map<String,String>>) parcelable1).getItems();
            }

            for (Map<String,String> item:goodsList1) {
                // The flag is put into the item map before its values are copied, so the outorin
                // column receives it through the goods key array.
                item.put("outorin", isChuku ? "-1" : "0");
                insertGoodsRow(keyArray,valueArray,database,item);
            }

            List<Map<String,String>> goodsList2 = Collections.EMPTY_LIST;
            parcelable1 = order.getParcelable("list2");
            if (parcelable1 instanceof ParcelableList) {
                goodsList2 = ((ParcelableList<Map<String,String>>) parcelable1).getItems();
            }
            // Guards against getItems returning null, which the list1 loop above does not do.
            if (goodsList2 != null) {
                for (Map<String,String> item2:goodsList2) {
                    item2.put("outorin", "1");//无论采用哪种订单类型，list2中的商品都记为1
                    insertGoodsRow(keyArray,valueArray,database,item2);
                }
            }

            // After the commit, the finally block finds no open transaction and only closes the
            // database.
            database.setTransactionSuccessful();
            database.endTransaction();
        }finally {
            // Closes the handle on every path, including the helper's own writable database, so
            // later calls must obtain it again.
            if (database != null) {
                if (database.isOpen() && database.inTransaction()) {
                    database.endTransaction();
                }
                database.close();
            }
        }
        return s_ID;
    }

    /**
     * 将构建好的SQL语句插入到表格数据中，此语句需要事先定义。
     * @param keyArray 商品表的key值，其顺序唯一对应于表的字段顺序
     * @param valueArray 商品表的value值，其顺序唯一对应于keyArray的元素顺序
     * @param database 指定的数据库
     * @param map 将要进行插入的对象
     * @see #insertOrderInto(Bundle, SQLiteDatabase)
     */
    private void insertGoodsRow(String[] keyArray, String[] valueArray, SQLiteDatabase database, Map<String, String> map) {
        // Starts at 2 so slot 0 stays null and the database generates g_ID, while slot 1 keeps the
        // parent s_ID. Keys missing from the map are passed through toText as null.
        for (int i=2; i<keyArray.length; i++){
            valueArray[i] = StringUtils.toText(map.get(keyArray[i]));
        }
        database.execSQL(sqlBuilder.toString(),valueArray);
    }

    /**
     * 对订单数据进行更新，ListID小于0的商品明细将被删除
     * @param order Bundle
     * @param database SQLiteDatabase
     * @throws SQLiteException
     */
    @SuppressWarnings("unchecked")
    private void updateOrderInto(final Bundle order, final SQLiteDatabase database) {
        try {
            database.beginTransaction();

            // Keeps the UUID already stored for this s_ID; a random one is used only when no row
            // matches.
            Cursor cursor = database.rawQuery("select UUID from orderMain where s_ID = ?",
                    new String[]{String.valueOf(order.get("s_ID"))});
            String s_UUID = cursor.moveToFirst() ? cursor.getString(0) : UUID.randomUUID().toString();
            cursor.close();

            // The placeholders of the updatemain resource must follow the order of maintablekey,
            // because every key, including index 0, is bound by position.
            String sql = context.getString(R.string.updatemain);
            String[] keyArray = context.getResources().getStringArray(R.array.maintablekey);
            String[] valueArray = new String[keyArray.length];

            sqlBuilder.delete(0,sqlBuilder.length());
            sqlBuilder.append(sql);
            for (int i=0; i<keyArray.length; i++) {
                valueArray[i] = StringUtils.toText(order.get(keyArray[i]));
            }
            // Slot 38 is always overwritten with the logged-in user id, whatever the bundle holds.
            valueArray[38] = String.valueOf(BaseApplication.getLoginUserId());
            valueArray[43] = s_UUID;
            database.execSQL(sqlBuilder.toString(),valueArray);

            // The goods updates below run the local sql string, so the builder is only cleared
            // here.
            sqlBuilder.delete(0,sqlBuilder.length());

            keyArray = context.getResources().getStringArray(R.array.goodstablekey);
            valueArray = new String[keyArray.length];
            sql = context.getResources().getString(R.string.updategoods);

            Parcelable parcelable = order.getParcelable("list1");
            List<Map<String,String>> goodsList1 = Collections.EMPTY_LIST;
            if (parcelable instanceof ParcelableList) {
                goodsList1 = ((ParcelableList<Map<String,String>>) parcelable).getItems();
            }

            boolean isChukuOrder = order.getInt("ordertypeid",1) == 101;
            for (Map<String,String> map:goodsList1) {
                map.put("outorin", isChukuOrder ? "-1" : "0");
                // A ListID below zero marks the row for deletion by its g_ID. For example, ListID
                // "-1" with g_ID "57" deletes row 57; any other row is written through the
                // updategoods statement.
                if (AppUtil.toInt(map.get("ListID")) < 0) {
                    database.execSQL("delete from orderGoodsList where g_ID =?",new Object[]{AppUtil.toInt(map.get("g_ID"))});
                }else {
                    for (int i=0; i<keyArray.length; i++){
                        valueArray[i] = StringUtils.toText(map.get(keyArray[i]));
                    }
                    // A map holding the g_ID key with a null value yields the text "null" here,
                    // not SQL null. Slot 1 always takes the order's s_ID, overriding any value in
                    // the map.
                    valueArray[0] = map.containsKey("g_ID") ? String.valueOf(map.get("g_ID")) : null;
                    valueArray[1] = String.valueOf(order.get("s_ID"));
                    database.execSQL(sql,valueArray);
                }
            }
            parcelable = order.getParcelable("list2");
            // Unlike list1, a missing list2 gives null, and both null and empty lists skip this
            // loop.
            List<Map<String,String>> goodsList2 = parcelable instanceof ParcelableList ?
                    ((ParcelableList<Map<String,String>>) parcelable).getItems() : null;
            if (goodsList2 != null && !goodsList2.isEmpty()) {
                for (Map<String,String> map:goodsList2) {
                    map.put("outorin","1");//无论采用哪种订单类型，list2中的商品都记为1
                    if (AppUtil.toInt(map.get("ListID")) < 0) {
                        database.execSQL("delete from orderGoodsList where g_ID =?",new Object[]{AppUtil.toInt(map.get("g_ID"))});
                    }else {
                        for (int i=0; i<keyArray.length; i++){
                            valueArray[i] = StringUtils.toText(map.get(keyArray[i]));
                        }
                        valueArray[0] = map.containsKey("g_ID") ? String.valueOf(map.get("g_ID")) : null;
                        valueArray[1] = String.valueOf(order.get("s_ID"));
                        database.execSQL(sql,valueArray);
                    }
                }
            }

            database.setTransactionSuccessful();
            database.endTransaction();
        }finally {
            if (database != null){
                if (database.isOpen() && database.inTransaction()){
                    database.endTransaction();
                }
                database.close();
            }
        }
    }

    /**
     * 根据参数对SQLite中的订单数据进行修改，或者直接删除掉
     * @param orderID 服务器返回的订单orderid
     * @param localID 数据库id
     * @param removeIt 标识需要删除订单数据
     * @param remoteNo 服务器返回的订单编号
     * @param database 指定的数据库
     * @param uuid 订单标识符
     */
    private void applyOrderResult(String orderID, final String localID, final boolean removeIt,
                                  final String remoteNo, final SQLiteDatabase database, String uuid) {
        try {
            String s_ID;
            // A negative local id is negated before use, for example "-12" becomes s_ID "12".
            if (AppUtil.toInt(localID) < 0){
                s_ID = Integer.toString(-AppUtil.toInt(localID));
            }else {
                s_ID = localID;
            }
            database.beginTransaction();
            if (removeIt) {
                // Deleting removes the header and all detail rows that share the s_ID.
                database.delete("orderMain", "s_ID =? ", new String[]{s_ID});
                database.delete("orderGoodsList", "s_ID =?", new String[]{s_ID});
            }else {
                // A case-insensitive UUID match takes priority over the passed id, so the row is
                // found even when the local s_ID differs between the main and backup files.
                Cursor cursor = database.rawQuery("select s_ID from orderMain where lower(UUID)=?",new String[]{uuid.toLowerCase()});
                if (cursor.moveToFirst()){
                    s_ID = cursor.getString(0);
                }
                cursor.close();
                // Marks the header as submitted with -1 and stores the server's order id and
                // number. The detail rows get the same order id.
                database.execSQL("update orderMain set submit = -1,orderid=?,remoteNo=? where s_ID =?",new Object[]{orderID,remoteNo,s_ID});
                database.execSQL("update orderGoodsList set orderid=? where s_ID =?",new Object[]{orderID,s_ID});
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }finally {
            if (database != null){
                if (database.inTransaction()){
                    database.endTransaction();
                }
                database.close();
            }
        }
    }

    /**
     * 数据库升级操作，逐步更改数据表的结构。
     * @param db SQLiteDatabase
     * @param oldVersion 当前安装的版本号
     * @param newVersion 将要设置的版本号
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 打开备份数据库
        SQLiteDatabase backup = openExternalDatabase(context,databaseFile);
        // True when this call is running on the backup itself. It stops the backup replay from
        // recursing again and skips the tablesinfo step there.
        final boolean isExternalDatabase = backup != null && db.getPath().equals(backup.getPath());
        // Cases fall through on purpose, so an old version runs every later step. For example,
        // oldVersion 17 runs steps 17 to 21, while oldVersion 6 runs steps 6 to 16 and stops at
        // the break after the rebuilds. Versions 10 and 14 have no case and do nothing.
        switch (oldVersion) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            // 重新创建订单主表和商品表
            db.execSQL("drop table if exists orderMain");
            db.execSQL("drop table if exists orderGoodsList");
            db.execSQL(context.getResources().getString(R.string.creatmaintable));
            db.execSQL(context.getResources().getString(R.string.creatgoodstable));
            break;
        case 5:
            //添加tablesinfo中的httpurl字段
            if (!isExternalDatabase && DatabaseUtils.queryNumEntries(db,"sqlite_master","type=? and name=?",new String[]{"table","tablesinfo"}) > 0)
                db.execSQL("ALTER table tablesinfo add COLUMN httpurl Text");
        case 6:
            //添加orderGoodsList中的ListID字段
            db.execSQL("ALTER table orderGoodsList add COLUMN ListID Int Default 0");
        case 7:
        case 8:
            // 增加商品明细表的成本单价,成本金额字段
        {
            Map<String, String> fieldSet = new LinkedHashMap<>(2);
            fieldSet.put("成本单价", "nvarchar");
            fieldSet.put("成本金额", "nvarchar");
            addMissingColumns(db,"orderGoodsList",fieldSet);
        }
        case 9:
            // 增加送货人和地址字段
        {
            Map<String, String> fieldSet = new LinkedHashMap<>(2);
            fieldSet.put("deliveryman", "nvarchar");
            fieldSet.put("deliveryadd", "nvarchar");
            addMissingColumns(db,"orderMain",fieldSet);
        }
        case 11:
        case 12:
            // 订单主表增加reGetNo字段，默认值为1
            addMissingColumns(db,"orderMain",Collections.singletonMap("reGetNo", "int2"),"1");
        case 13:
            // 增加电话号码字段
            addMissingColumns(db,"orderMain",Collections.singletonMap("deliveryMobile","nvarchar"));
        case 15:
            // 按最新的建表语句重建商品表
            migrateTable(db,"orderGoodsList",context.getString(R.string.creatgoodstable));
        case 16:
            // 按最新的建表语句重建订单主表
            migrateTable(db,"orderMain",context.getString(R.string.creatmaintable));
            break;
        case 17:
            // 增加订单单据ID和订单明细ID字段
        {
            Map<String, String> fieldSet = new LinkedHashMap<>(2);
            fieldSet.put("订单单据ID", "int");
            fieldSet.put("订单明细ID", "int");
            // The two "0" defaults are used in order, one for each column that is actually added.
            addMissingColumns(db,"orderGoodsList",fieldSet,"0","0");
        }
        case 18:
            // 添加仓库名称字段
            addMissingColumns(db,"orderGoodsList",Collections.singletonMap("仓库名称","nvarchar"));
        case 19:
            // 增加备注一字段
            addMissingColumns(db,"orderGoodsList",Collections.singletonMap("备注一","nvarchar"));
        case 20:
            //增加UUID字段
            addMissingColumns(db,"orderMain",Collections.singletonMap("UUID","nvarchar"));
        case 21:
            //增加remoteNo字段
            addMissingColumns(db,"orderMain",Collections.singletonMap("remoteNo","nvarchar"));
            break;
        default:
            break;
        }

        // The same steps are replayed on the backup with the same version numbers, then the backup
        // is stamped with the new version. The backup is closed whenever it was opened.
        if (!isExternalDatabase && backup != null) {
            onUpgrade(backup,oldVersion,newVersion);
            backup.setVersion(newVersion);
        }
        if (backup != null) {
            backup.close();
        }
    }

    /**
     * 当数据库从新版本向旧版本回滚时，重新生成数据表字段
     * 这里将使用迁移表，并尽最大可能将原有数据表中的数据保存过来
     * @param db SQLiteDatabase
     * @param oldVersion int 之前的版本号
     * @param newVersion int 新的版本号
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores both version numbers and rebuilds both tables from the current resources,
        // keeping only the columns the old and new layouts share.
        migrateTable(db,"orderMain",context.getString(R.string.creatmaintable));
        migrateTable(db,"orderGoodsList",context.getString(R.string.creatgoodstable));
    }

    /**
     * 为数据表增加缺少的字段，可以为新增字段指定默认值
     *
     * @param db 指定的数据库
     * @param tableName 要更新的表格
     * @param map 字段名和字段类型
     * @param defaultValues 默认值，按新增字段的顺序使用
     * @return boolean 总是返回true
     */
    private static boolean addMissingColumns(SQLiteDatabase db, String tableName,
                                             Map<String,String> map, String...defaultValues) {
        String sql;
        Cursor cursor;
        // Counts only the columns that get added, so defaults pair with missing columns in map
        // order. For example, with map {A,B} and defaults ("0","1"), if A exists and B is missing,
        // B gets "0".
        int defCount = 0;
        for (Map.Entry<String,String> entry: map.entrySet()) {
            try {
                // The probe selects the column by name; any SQLiteException is taken to mean the
                // column is missing.
                cursor = db.query(tableName,new String[]{entry.getKey()},null,null,null,null,null);
                cursor.moveToFirst();
                cursor.close();
            }catch (SQLiteException e){
                e.printStackTrace();
                // A column gets no default when the default array is null or too short, or when
                // its entry is null. Omitting the varargs passes an empty array, not null.
                if (defaultValues == null || defCount >= defaultValues.length || defaultValues[defCount] == null){
                    sql = String.format(Locale.CHINA,"ALTER table %s add %s %s",tableName,entry.getKey(),entry.getValue());
                }else {
                    String fmt = "ALTER table %s add %s %s default %s";
                    sql = String.format(Locale.CHINA,fmt,tableName,entry.getKey(),entry.getValue(),defaultValues[defCount]);
                }
                defCount++;
                // Runs outside the try, so a failing ALTER propagates to the caller.
                db.execSQL(sql);
            }
        }
        // Always returns true; failures surface only as exceptions.
        return true;
    }

    /**
     * 通过传递订单编号，从本地SQLite装载指定的订单
     * @param orderid String
     * @return Bundle
     */
    public Bundle loadOrder(String orderid){
        // Every exception is printed and swallowed, so the caller gets whatever was filled in
        // before the failure, or an empty bundle when the order is missing.
        SQLiteDatabase db = null;
        Bundle bundle = new Bundle();
        boolean outputOrder;
        try {
            db = this.getReadableDatabase();
            Cursor orderCursor = db.rawQuery(context.getString(R.string.getmaindatabyid),new String[]{orderid});

            if (orderCursor.moveToFirst()){
                for (int i=0; i < orderCursor.getColumnCount(); i++) {
                    String colValue = orderCursor.getString(i);
                    String columnName = orderCursor.getColumnName(i);

                    // 凡是包含id字段，其值应该都为数字
                    if (colValue != null && columnName.toLowerCase().contains("id") && (colValue.isEmpty()
                            || AppUtil.intPattern.matcher(colValue).matches())){
                        bundle.putInt(columnName,AppUtil.toInt(colValue));
                    }else {
                        bundle.putString(columnName,colValue);
                    }
                }
                Object dateTime = bundle.get("orderdatetime");
                try {
                    if (dateTime != null)
                        if (dateTime instanceof Date)
                            bundle.putSerializable("orderdatetime", (Date) dateTime);
                        else {
                            // A non-Date value is read as epoch milliseconds. A non-numeric value
                            // is logged and falls through to the date string fallback below.
                            bundle.putSerializable("orderdatetime",new Date(Long.parseLong(String.valueOf(dateTime))));
                        }
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
                if (!(bundle.get("orderdatetime") instanceof Date)) {
                    try {
                        // Parses the orderdate text with DATE_FORMAT, using today's formatted date
                        // when it is absent. A parse failure sets the current time.
                        bundle.putSerializable("orderdatetime",
                                StringUtils.DATE_FORMAT.parse(bundle.getString("orderdate",
                                        StringUtils.DATE_FORMAT.format(new Date()))));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        bundle.putSerializable("orderdatetime", new Date());
                    }
                }
            }
            orderCursor.close();
            // When the order was not found, the type defaults to 1, which selects detail rows with
            // flag "0".
            outputOrder = (bundle.getInt("ordertypeid",1) == 101);//是否是出货订单

            // The flag passed is -1 or 0, matching what the insert and update wrote for list1 of
            // this order type.
            String[] orderInOrOutFlag = new String[] {orderid,outputOrder ? "-1":"0"};//按订单类型抽取商品明细
            Cursor cursorSub = db.rawQuery(context.getString(R.string.getlistdatabyid),orderInOrOutFlag);

            List<Map<String, String>> list = new ArrayList<>();

            if (cursorSub.moveToFirst()){
                while (!cursorSub.isAfterLast()){
                    Map<String, String> map = new HashMap<>();
                    for (int i = 0; i < cursorSub.getColumnCount(); i++) {
                        String columnName = cursorSub.getColumnName(i);
                        String colValue = cursorSub.getString(i);
                        map.put(columnName, colValue);
                    }
                    list.add(map);
                    cursorSub.moveToNext();
                }
            }
            cursorSub.close();

            ParcelableList<Map<String, String>>[] lists = new ParcelableList[2];
            lists[0] = new ParcelableList<>();
            lists[0].setItems(list);
            // list1 is always present, even when empty. list2 is only put when outorin 1 rows
            // exist, so callers see it absent otherwise.
            bundle.putParcelable("list1",lists[0]);

            orderInOrOutFlag = new String[] {orderid,"1"};//抽取outorin为1的商品明细
            cursorSub = db.rawQuery(context.getString(R.string.getlistdatabyid),orderInOrOutFlag);
            if (cursorSub.moveToFirst()){
                List<Map<String, String>> list2 = new ArrayList<>();
                while (!cursorSub.isAfterLast()){
                    Map<String, String> map = new HashMap<>();
                    for (int i = 0; i < cursorSub.getColumnCount(); i++) {
                        String columnName = cursorSub.getColumnName(i);
                        String colValue = cursorSub.getString(i);
                        map.put(columnName, colValue);
                    }
                    list2.add(map);
                    cursorSub.moveToNext();
                }
                lists[1] = new ParcelableList<>();
                lists[1].setItems(list2);
                bundle.putParcelable("list2",lists[1]);
            }
            cursorSub.close();
            // An order without a UUID gets a new one stored in this database and in the bundle;
            // the backup copy is not updated here.
            if (StringUtils.isEmpty(bundle.get("UUID"))) {
                final String uuid = UUID.randomUUID().toString();
                db.execSQL("update orderMain set UUID = ? where s_ID =?",new Object[]{uuid,orderid});
                bundle.putString("UUID",uuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (db != null) {
                db.close();
            }
        }
        return bundle;
    }

    /**
     * 将订单保存到本地SQLite
     * @see #orderExists(String)
     * @param order 订单数据
     * @return String 返回新插入的订单的编号
     */
    public String saveOrder(Bundle order) {
        // The main insert runs first, so a failure while writing the backup throws after the main
        // row is already committed. The backup's s_ID is discarded.
        String s_ID = insertOrderInto(order,this.getWritableDatabase());
        SQLiteDatabase backup = openExternalDatabase(context,databaseFile);
        if (backup != null)
            insertOrderInto(order,backup);

        return s_ID;
    }

    public boolean dropOrderTables() {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Drops every table named by AppUtil.getTableNames plus tablesinfo, and only in the
            // main database.
            final Deque<String> tableList = AppUtil.getTableNames();
                tableList.add("tablesinfo");
                for (String table:tableList) {
                    sqlBuilder.delete(0,sqlBuilder.length());
                    sqlBuilder.append("drop table if exists ");
                    sqlBuilder.append(table);
                    db.execSQL(sqlBuilder.toString());
                }
                return true;
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return false;
    }

    public SparseIntArray getOrderCounts(){
        SparseIntArray result = new SparseIntArray();
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            Cursor cursor = db.rawQuery(context.getResources().getString(R.string.orderscount),
                    new String[]{String.valueOf(BaseApplication.getLoginUserId())});
             if (cursor.moveToFirst()){
                 while (!cursor.isAfterLast()) {
                     // Keys are read from column 1 and counts from column 0, for rows belonging to
                     // the logged-in user.
                     result.append(cursor.getInt(1), cursor.getInt(0));
                     cursor.moveToNext();
                 }
            }
            cursor.close();
            // Closed here on success; the finally block closes it again only if it is still open.
            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }finally {
            if (db != null && db.isOpen())
                db.close();
        }
        return result;
    }

    /**
     * 抽取所有(总)订货单编号
     */
    public Deque<String> getOrderIds() {
        SQLiteDatabase but = null;
        Deque<String> ids = new ArrayDeque<>();
        try {
            but = getReadableDatabase();
            Cursor cursor = but.rawQuery(context.getResources().getString(R.string.getorders),
                    new String[]{String.valueOf(BaseApplication.getLoginUserId())});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()){
                    // Ids are queued in the order the query returns them, so the returned deque is
                    // read first-in, first-out.
                    ids.offer(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            but.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }finally {
            if (but != null && but.isOpen()){
                but.close();
            }
        }
        return ids;
    }

    public String getLastUpdate() {
        SQLiteDatabase but = null;
        String lastUpdate = null;
        try {
            but = getReadableDatabase();
            Cursor cursor =but.rawQuery(context.getString(R.string.getlastupdate),new String[0]);
            if (cursor.moveToFirst()) {
                // Only the first row's first column is read; the result is null when there are no
                // rows or the query fails.
                lastUpdate = cursor.getString(0);
            }
            cursor.close();
            but.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }finally {
            if (but != null && but.isOpen()){
                but.close();
            }
        }
        return lastUpdate;
    }

    /**
     * 更新订单数据
     * @param order Bundle
     * @return s_ID
     * @see #insertOrderInto(Bundle, SQLiteDatabase)
     */
    public String updateOrder(Bundle order) {
        // Returns the bundle's s_ID as text, for example Integer 15 gives "15", and an absent key
        // gives "null".
        updateOrderInto(order,getWritableDatabase());
        SQLiteDatabase backup = openExternalDatabase(context,databaseFile);
        if (backup != null){
            updateOrderInto(order,backup);
        }
        return String.valueOf(order.get("s_ID"));
    }

    /**
     * 根据参数执行查询，将列名和查询结果交给record
     * @param sql 要执行的查询
     * @param args 查询参数
     * @param record 接收列名和查询结果
     */
    public void queryRows(String sql, List<String> args, final DataResult record) {
        // The database is not closed here, and write-ahead logging is enabled on every call.
        final SQLiteDatabase database = getReadableDatabase();
        database.enableWriteAheadLogging();
        final String[] params = new String[args.size()];
        args.toArray(params);
        final Cursor cursor = database.rawQuery(sql,params);
        List<Map<String, String>> list = new ArrayList<>();
        // Headers are read before moving the cursor, so record gets column names even when no rows
        // match.
        String[] columns = new String[cursor.getColumnCount()];
        for (int i=0; i<cursor.getColumnCount(); i++) {
            columns[i] = cursor.getColumnName(i);
        }
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            list = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                Map<String,String> row = new HashMap<>();
                for (int i=0; i<columns.length; i++) {
                    row.put(columns[i],cursor.getString(i));
                }
                list.add(row);
                cursor.moveToNext();
            }
        }
        cursor.close();
        record.setHeaders(columns);
        // Rows are appended to record's existing list, not replacing it.
        record.getRows().addAll(list);
    }

    public void queryGoodsRows(Object[] goods, DataResult record) {
        final SQLiteDatabase database = this.getReadableDatabase();
        database.enableWriteAheadLogging();
        // 第一个元素不作为参数
        final String[] params = new String[goods.length - 1];
        System.arraycopy(goods,1,params,0,params.length);
        final Map<String,String> row = new PriceCalculator(context).calculatePrices(params,database);
        // The single row's keys become the headers, in the map's own key order.
        final String[] columns = new String[row.size()];
        row.keySet().toArray(columns);
        List<Map<String, String>> list = new ArrayList<>();
        list.add(row);
        record.setHeaders(columns);
        record.getRows().addAll(list);
    }

    /**
     * <p>判断指定的订单数据是否存在<br>
     * 代码检测是通过调用Cursor对象的{@link Cursor#getCount()}方法实现的。
     * </p>
     *
     * @see #getReadableDatabase()
     * @param orderId 订单编号
     * @return boolean
     */
    public boolean orderExists(String orderId) {
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(context.getString(R.string.getmaindatabyid),new String[]{orderId});
            // Exactly one matching row gives true. Zero rows, duplicate rows or a caught failure
            // give false.
            int count = cursor.getCount();
            cursor.close();
            return count == 1;
        } catch (SQLiteException | IllegalArgumentException e) {
            e.printStackTrace();
        }finally {
            if (db != null) {
                db.close();
            }
        }
        return false;
    }

    /**
     * 根据服务器的处理结果更新本地数据库及备份数据库中的订单
     *
     * @param orderid 服务器的订货单id，总单
     * @param s_ID 本地数据库订单编号，由{@link #insertOrderInto(Bundle, SQLiteDatabase)}的返回值提供
     *             或是{@link #loadOrder(String)}中提供
     * @param isDeleted 为true时删除本地订单数据
     * @param remoteNo 服务器返回的订单编号
     * @param uuid 订单标识符
     * @return boolean 成功更新了本地数据则返回true，否则返回false
     */
    public boolean reportOrderResult(final String orderid, final String s_ID, final boolean isDeleted,
                                     final String remoteNo, final String uuid) {
        boolean updated = false;
        try {
            // Returns true once the main database has been updated, even if the backup update
            // fails afterwards and is caught below.
            applyOrderResult(orderid,s_ID,isDeleted,remoteNo,this.getWritableDatabase(),uuid);
            updated = true;
            SQLiteDatabase backup = openExternalDatabase(context,databaseFile);
            if (backup != null)
                applyOrderResult(orderid,s_ID,isDeleted,remoteNo,backup,uuid);
        }catch (SQLiteException | IllegalArgumentException e){
            e.printStackTrace();
        }
        return updated;
    }

}
