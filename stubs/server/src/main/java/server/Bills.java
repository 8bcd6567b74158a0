// Replaces the bill store of the app's back-end server (Bill2.api): reads the positional bill JSON that
// app/order/*Bill*.java write ({"Call","M_Data","D_Data1","D_Data2","VER","UserID"}), saves, edits or deletes the bill,
// and for a posted bill (no "dft" suffix) moves stock, price logs and the member card.
package server;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps bills in a SQL database, built from the positional arrays the app posts. save strips a
 * trailing dft from the call name, maps array positions to column names through the
 * bills.properties layout (pick), and writes the Bills header and its BillLines rows in one
 * transaction on the shared connection. A negative bill id deletes that bill, an existing positive
 * id replaces it, and any other id makes a new row. A posted bill is undone with post(id, -1)
 * before its lines change and applied with post(id, 1) after, so StorageInfo and VipCards follow
 * the saved lines while the price logs keep the latest prices. The YanHuo call only records
 * inspected quantities through inspect, and the JDBC helpers at the end bind parameters in order
 * and read rows into column-label maps.
 */
final class Bills {
    private final Server server;
    private final Connection db;
    /**
     * Maps a call key to its bill type (key.type) and to the name:index lists of its header
     * (key.M) and line (key.D) arrays.
     */
    private final Properties layout = new Properties();

    Bills(Server server) throws IOException {
        this.server = server;
        this.db = server.db;
        layout.load(new StringReader(Server.resource("bills.properties")));
    }

    JSONObject save(JSONObject bill, Map<String, String> ctx) throws SQLException {
        String call = bill.optString("Call");
        boolean draft = call.endsWith("dft");
        // A call ending in dft is the draft form of the same key: the suffix is cut off, and the
        // bill is stored with 单据状态 0 and never posted.
        String key = draft ? call.substring(0, call.length() - 3) : call;
        JSONArray main = bill.optJSONArray("M_Data");
        if (main == null) return Server.error("单据数据不完整");
        if (key.equals("YanHuo")) return inspect(main, bill.optJSONArray("D_Data1"));
        String typeSpec = layout.getProperty(key + ".type");
        if (typeSpec == null) return Server.error("尚未支持的单据类型：" + call);
        // A spec of the form M<n> reads the type from M_Data position n, so M3 takes
        // main.optInt(3); otherwise the spec is parsed as the type number itself.
        int type = typeSpec.startsWith("M") ? main.optInt(Integer.parseInt(typeSpec.substring(1))) : Integer.parseInt(typeSpec);
        Map<String, Object> head = pick(main, key + ".M");
        // The layout's M list must name 单据ID, and pick turns a non-numeric value into 0; the id is
        // removed here so update does not write it as a column.
        int id = ((Number) head.remove("单据ID")).intValue();
        // The delete, replace and post steps below commit or roll back together; the finally block
        // restores auto-commit for later use of the shared connection.
        db.setAutoCommit(false);
        try {
            String message = "单据保存成功";
            // A negative id deletes bill -id, so -12 deletes bill 12. A posted bill's movements
            // are taken back first, because post reads the lines that are deleted next.
            if (id < 0) {
                id = -id;
                if (!exists(id)) throw new SQLException("单据不存在或已删除");
                if (posted(id)) post(id, -1);
                exec("DELETE FROM BillLines WHERE 单据ID = ?", id);
                exec("DELETE FROM Bills WHERE 单据ID = ?", id);
                message = "单据删除成功";
            } else {
                // Editing an existing bill undoes its old movements while the old lines still
                // exist, clears the lines for lines() to rewrite, and resets the approval state.
                if (id > 0 && exists(id)) {
                    if (posted(id)) post(id, -1);
                    exec("DELETE FROM BillLines WHERE 单据ID = ?", id);
                    head.put("审核状态", 0);
                } else {
                    // Id 0 or an unknown id gets a new row, and last_insert_rowid is SQLite's id
                    // for that row on this connection.
                    exec("INSERT INTO Bills(单据类型ID, Call) VALUES(?, ?)", type, key);
                    id = ((Number) one("SELECT last_insert_rowid()")).intValue();
                }
                head.put("单据类型ID", type);
                head.put("Call", key);
                head.put("单据状态", draft ? 0 : 1);
                if (Server.text(head.get("UUID")).isEmpty()) head.put("UUID", UUID.randomUUID().toString());
                // a copy keeps its source's number: it takes the next free one (the app reads it back from o_BillSN)
                if (Server.text(head.get("单据编号")).isEmpty()
                        || one("SELECT 1 FROM Bills WHERE 单据编号 = ? AND 单据ID <> ?", Server.text(head.get("单据编号")), id) != null)
                    head.put("单据编号", nextNumber(type, head, ctx));
                // The header must be written before lines(), which fills a line's missing 仓库ID
                // from the header's 库存1ID, and the lines must exist before post reads them.
                update("Bills", head, "单据ID", id);
                lines(id, bill.optJSONArray("D_Data1"), key);
                if (!draft) post(id, 1);
            }
            // After a delete both lookups find no row, so the reply falls back to the number and
            // UUID taken from M_Data.
            Object sn = one("SELECT 单据编号 FROM Bills WHERE 单据ID = ?", id);
            Object uuid = one("SELECT UUID FROM Bills WHERE 单据ID = ?", id);
            db.commit();
            // Read after the commit; when no value is found the reply reports 0.
            Object multi = one("SELECT 多级审核 FROM BillTypes WHERE 单据类型ID = ?", type);
            return new JSONObject().put("success", 1).put("BillID", id).put("Result", new JSONObject().put("Re", 1).put("Mess", message)
                    .put("o_BillID", id).put("o_BillSN", sn == null ? Server.text(head.get("单据编号")) : sn)
                    .put("isMutAudit", multi == null ? 0 : multi).put("GUID", uuid == null ? Server.text(head.get("UUID")) : uuid)
                    .put("审核完成", 0));
        } catch (SQLException e) {
            // Any SQL failure, including the missing-bill case above, undoes every step of this
            // save and is returned as an error reply rather than thrown.
            db.rollback();
            return Server.error(e.getMessage());
        } finally {
            db.setAutoCommit(true);
        }
    }

    /** Values of the layout's columns taken by position from a row. */
    private Map<String, Object> pick(JSONArray row, String layoutKey) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Each whitespace-separated item is name:index, so 数量:4 takes row[4]. Items keep layout
        // order, which becomes the column order of the INSERT or UPDATE built from the map.
        for (String item : layout.getProperty(layoutKey).trim().split("\\s+")) {
            String[] kv = item.split(":");
            Object v = row.opt(Integer.parseInt(kv[1]));
            // A missing or JSON null position becomes an empty string; strings go through
            // Server.value, and other JSON values are kept as they are.
            map.put(kv[0], v == null || v == JSONObject.NULL ? "" : v instanceof String ? Server.value((String) v) : v);
        }
        // A 单据ID that arrived empty or as text is treated as 0, which save handles as a new bill.
        if (map.get("单据ID") != null && !(map.get("单据ID") instanceof Number)) map.put("单据ID", 0);
        return map;
    }

    private String nextNumber(int type, Map<String, Object> head, Map<String, String> ctx) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Server call 96 gets the type, bill date, maker id and prefix; only the first result
        // row's 单据编号 is used, so that call must return at least one row.
        server.run(server.call("96", List.of()).sql(), List.of(String.valueOf(type), Server.text(head.get("单据日期")),
                Server.text(head.get("制单人ID")), Server.text(head.get("前缀"))), ctx, rows, new ArrayList<>());
        return Server.text(rows.get(0).get("单据编号"));
    }

    private void lines(int id, JSONArray rows, String key) throws SQLException {
        // Without D_Data1 no lines are written and the fill-in updates at the end are skipped.
        if (rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            if (row == null) continue;
            Map<String, Object> line = pick(row, key + ".D");
            // A negative ListID marks a line removed by the app, which is skipped. A positive one
            // is kept only if no BillLines row holds it, and an edited bill's old lines were
            // deleted just before, so their ids are free again. Otherwise the database chooses the
            // id.
            long listId = line.get("ListID") instanceof Number ? ((Number) line.get("ListID")).longValue() : 0;
            if (listId < 0) continue; // a removed line
            line.remove("ListID");
            if (listId > 0 && one("SELECT 1 FROM BillLines WHERE ListID = ?", listId) == null) line.put("ListID", listId);
            line.put("单据ID", id);
            // 行号 is the position in the posted array, so a skipped line leaves a gap: rows [a,
            // removed, b] give 行号 1 and 3.
            line.put("行号", i + 1);
            for (Map.Entry<String, Object> e : line.entrySet())
                if (e.getValue() instanceof Boolean) e.setValue((Boolean) e.getValue() ? 1 : 0);
            StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
            for (String c : line.keySet()) {
                cols.append(cols.length() > 0 ? "," : "").append('"').append(c).append('"');
                marks.append(marks.length() > 0 ? "," : "").append('?');
            }
            // Column names come from the layout and are quoted, and the values are bound in the
            // same map order.
            exec("INSERT INTO BillLines(" + cols + ") VALUES(" + marks + ")", line.values().toArray());
        }
        // The fill-ins run in this order because each uses the one before. A 0 仓库ID takes the
        // header's 库存1ID, a 0 unit takes the product's base unit, and a missing ratio is looked up
        // for that unit with 1 as the default. A missing 基本数量 then becomes 数量 × ratio, e.g. 2 × 12
        // = 24.
        exec("UPDATE BillLines SET 仓库ID = (SELECT 库存1ID FROM Bills WHERE 单据ID = BillLines.单据ID) WHERE 单据ID = ? AND 仓库ID = 0", id);
        exec("UPDATE BillLines SET 单位ID = coalesce((SELECT 基本单位ID FROM products WHERE 商品ID = BillLines.商品ID), 0) WHERE 单据ID = ? AND 单位ID = 0", id);
        exec("UPDATE BillLines SET 换算率 = coalesce((SELECT 换算率 FROM ProdAddition WHERE prod_id = 商品ID AND dwid = 单位ID), 1) "
                + "WHERE 单据ID = ? AND (换算率 IS NULL OR 换算率 = 0 OR typeof(换算率) = 'text')", id);
        exec("UPDATE BillLines SET 基本数量 = 数量 * 换算率 WHERE 单据ID = ? AND (基本数量 IS NULL OR 基本数量 = 0 OR typeof(基本数量) = 'text')", id);
        // The header quantity becomes the sum of the line quantities only when the app sent 0 for
        // it.
        exec("UPDATE Bills SET 数量 = (SELECT coalesce(sum(数量), 0) FROM BillLines WHERE 单据ID = ?) WHERE 单据ID = ? AND 数量 = 0", id, id);
    }

    /** Applies (sign 1) or takes back (sign -1) a posted bill's stock, price logs and member card movements. */
    private void post(int id, int sign) throws SQLException {
        // 库存方向 chooses the stock movement, 应付系数 > 0 marks a purchase that brings a cost, and 应收系数
        // > 0 enables the member card update.
        Map<String, Object> b = row("SELECT b.*, t.库存方向, t.应收系数, t.应付系数 FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID WHERE b.单据ID = ?", id);
        int dir = num(b.get("库存方向")).intValue();
        int store1 = num(b.get("库存1ID")).intValue(), store2 = num(b.get("库存2ID")).intValue(), partner = num(b.get("往来单位ID")).intValue();
        for (Map<String, Object> l : rows("SELECT * FROM BillLines WHERE 单据ID = ? AND 商品ID > 0", id)) {
            // Quantities are in base units, and sign -1 flips every movement so that an undo
            // reverses what the post did.
            double qty = num(l.get("基本数量")).doubleValue() * sign;
            double ratio = num(l.get("换算率")).doubleValue();
            // only a posted purchase brings a new cost; other movements keep the stock's cost
            Double cost = sign > 0 && num(b.get("应付系数")).intValue() > 0 && ratio != 0 ? num(l.get("折后单价")).doubleValue() / ratio : null;
            // The line's own warehouse wins, and 0 falls back to the header's 库存1ID.
            int wh = num(l.get("仓库ID")).intValue() > 0 ? num(l.get("仓库ID")).intValue() : store1;
            // -1 takes stock out of the line's warehouse and 1 puts it in. 2 moves stock from
            // 库存2ID to 库存1ID. 3 puts 列表 2 lines in and takes the others out of 库存2ID. A header
            // store of 0 falls back to the line's warehouse, and any other direction moves no
            // stock.
            switch (dir) {
                case -1 -> move(wh, l, -qty, cost);
                case 1 -> move(wh, l, qty, cost);
                case 2 -> {
                    move(store2 > 0 ? store2 : wh, l, -qty, cost);
                    move(store1 > 0 ? store1 : wh, l, qty, cost);
                }
                case 3 -> {
                    if (num(l.get("列表")).intValue() == 2) move(wh, l, qty, cost);
                    else move(store2 > 0 ? store2 : wh, l, -qty, cost);
                }
                default -> { }
            }
            // Undo stops here, so price logs and recent prices are not rolled back.
            if (sign < 0) continue;
            // One row per partner, goods, unit and bill type holds the last price, and each
            // posting overwrites it.
            if (partner > 0)
                exec("INSERT INTO UnitPricelogInfo(往来单位ID, 商品ID, 单位ID, 单据类型ID, 单价, 折扣, 税率, 单据日期) VALUES(?, ?, ?, ?, ?, ?, ?, ?) "
                        + "ON CONFLICT(往来单位ID, 商品ID, 单位ID, 单据类型ID) DO UPDATE SET 单价 = excluded.单价, 折扣 = excluded.折扣, "
                        + "税率 = excluded.税率, 单据日期 = excluded.单据日期, editTime = CAST(unixepoch('subsec')*1000 AS INTEGER)",
                        partner, l.get("商品ID"), l.get("单位ID"), b.get("单据类型ID"), l.get("单价"), l.get("折扣"), l.get("税率"), b.get("单据日期"));
            // Only plain in and out types log a warehouse price and set 最近进价 or 最近售价. ProdAddition
            // changes only when 折后单价 > 0, which the last bound parameter checks.
            if (dir == 1 || dir == -1) {
                exec("INSERT INTO StorPricelogInfo(仓库ID, 商品ID, 单位ID, 出入库, 单价, 折扣, 税率, 单据日期) VALUES(?, ?, ?, ?, ?, ?, ?, ?) "
                        + "ON CONFLICT(仓库ID, 商品ID, 单位ID, 出入库) DO UPDATE SET 单价 = excluded.单价, 折扣 = excluded.折扣, "
                        + "税率 = excluded.税率, 单据日期 = excluded.单据日期, editTime = CAST(unixepoch('subsec')*1000 AS INTEGER)",
                        wh, l.get("商品ID"), l.get("单位ID"), dir, l.get("单价"), l.get("折扣"), l.get("税率"), b.get("单据日期"));
                exec("UPDATE ProdAddition SET " + (dir < 0 ? "最近售价" : "最近进价") + " = ?, editTime = CAST(unixepoch('subsec')*1000 AS INTEGER) "
                        + "WHERE prod_id = ? AND dwid = ? AND ? > 0", l.get("折后单价"), l.get("商品ID"), l.get("单位ID"), l.get("折后单价"));
            }
        }
        // The card moves with sign, so an undo reverses it. 储值余额 drops by 储值卡支付, and 有效积分 gains
        // the earned points minus 兑换积分. Earned points are 0 for 积分类型 0, otherwise round(含税金额 /
        // 积分金额, 2) with 积分金额 at least 0.01, so 100 / 10 earns 10, and 3 redeemed gives +7.
        if (num(b.get("卡ID")).intValue() > 0 && num(b.get("应收系数")).intValue() > 0)
            exec("UPDATE VipCards SET 储值余额 = 储值余额 - ? * ?, 有效积分 = 有效积分 + ? * (CASE WHEN 积分类型 = 0 THEN 0 ELSE "
                    + "round(? / (SELECT max(积分金额, 0.01) FROM VipCardTypes t WHERE t.CardType_ID = VipCards.CardType_ID), 2) END - ?), "
                    + "累计消费金额 = 累计消费金额 + ? * ?, 累计消费次数 = 累计消费次数 + ?, editTime = CAST(unixepoch('subsec')*1000 AS INTEGER) "
                    + "WHERE 卡ID = ?", sign, b.get("储值卡支付"), sign, b.get("含税金额"), b.get("兑换积分"), sign, b.get("含税金额"), sign,
                    b.get("卡ID"));
    }

    /** Adds qty (base units) of a line's goods and batch to a warehouse; a purchase (cost given) averages the cost in. A line
     *  without a batch takes its goods out of the warehouse's stock of them (the row without a batch first, then the batches by
     *  expiry), so the stock stays one figure; only what the stock lacks goes below zero. */
    private void move(int wh, Map<String, Object> l, double qty, Double cost) throws SQLException {
        // A negative quantity without a batch draws first on the batch-less row, because 批号 <> ''
        // sorts false first, and then on batches by expiry. Taking 10 from an unbatched row of 4
        // and a batch of 8 takes 4, then 6, and returns.
        if (qty < 0 && Server.text(l.get("批号")).isEmpty()) {
            for (Map<String, Object> s : rows("SELECT s_ID, 数量 FROM StorageInfo WHERE 仓库ID = ? AND 商品ID = ? AND 数量 > 0 AND bDel = 0 "
                    + "ORDER BY 批号 <> '', 保质期截止日期, 批号", wh, l.get("商品ID"))) {
                double take = Math.min(-qty, num(s.get("数量")).doubleValue());
                exec("UPDATE StorageInfo SET 数量 = 数量 - ?, editTime = CAST(unixepoch('subsec')*1000 AS INTEGER) WHERE s_ID = ?", take, s.get("s_ID"));
                // If stock runs short, the remaining negative quantity falls through to the upsert
                // below on the batch-less row, which then goes below zero.
                if ((qty += take) == 0) return;
            }
        }
        // This relies on a unique key on (仓库ID, 商品ID, 批号). A new row's cost is the given cost,
        // else the cost of this goods' largest-quantity row in any warehouse, else 0. An existing
        // row is re-averaged only when a cost is given, the incoming quantity is positive and the
        // new total is positive, with held stock counted as at least 0: 10 at 3 plus 5 at 6 gives
        // (30 + 30) / 15 = 4.
        exec("INSERT INTO StorageInfo(仓库ID, 商品ID, 批号, 出厂日期, 保质期截止日期, 数量, 成本单价) VALUES(?, ?, ?, ?, ?, ?, "
                + "coalesce(?, (SELECT 成本单价 FROM StorageInfo WHERE 商品ID = ? ORDER BY 数量 DESC LIMIT 1), 0)) "
                + "ON CONFLICT(仓库ID, 商品ID, 批号) DO UPDATE SET 成本单价 = CASE WHEN ? IS NOT NULL AND excluded.数量 > 0 AND 数量 + excluded.数量 > 0 "
                + "THEN (max(数量, 0) * 成本单价 + excluded.数量 * excluded.成本单价) / (max(数量, 0) + excluded.数量) ELSE 成本单价 END, "
                + "数量 = 数量 + excluded.数量, editTime = CAST(unixepoch('subsec')*1000 AS INTEGER)",
                wh, l.get("商品ID"), Server.text(l.get("批号")), Server.text(l.get("出厂日期")), Server.text(l.get("保质期截止日期")), qty, cost,
                l.get("商品ID"), cost);
    }

    /** YanHuo: M_Data = bill id, type, inspected flag; D_Data1 rows = ListID, 0, bill id, type, inspected quantity. */
    private JSONObject inspect(JSONArray main, JSONArray rows) throws SQLException {
        int id = main.optInt(0);
        if (!exists(id)) return Server.error("单据不存在");
        // Inspection never posts or moves stock; the quantities and state are written in one
        // transaction.
        db.setAutoCommit(false);
        try {
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONArray row = rows.getJSONArray(i);
                // Rows are matched by ListID within this bill only, and a missing quantity is
                // stored as 0.
                exec("UPDATE BillLines SET 验货数量 = ? WHERE ListID = ? AND 单据ID = ?", row.optDouble(4, 0), row.optLong(0), id);
            }
            exec("UPDATE Bills SET 验货状态 = ? WHERE 单据ID = ?", main.optInt(2), id);
            db.commit();
        } catch (SQLException e) {
            db.rollback();
            return Server.error(e.getMessage());
        } finally {
            db.setAutoCommit(true);
        }
        Object sn = one("SELECT 单据编号 FROM Bills WHERE 单据ID = ?", id);
        return new JSONObject().put("success", 1).put("BillID", id).put("Result", new JSONObject().put("Re", 1).put("Mess", "验货保存成功").put("o_BillID", id)
                .put("o_BillSN", sn).put("isMutAudit", 0).put("GUID", "").put("审核完成", 0));
    }

    // ---------------------------------------------------------------- small JDBC helpers

    private boolean exists(int id) throws SQLException {
        return one("SELECT 1 FROM Bills WHERE 单据ID = ?", id) != null;
    }

    private boolean posted(int id) throws SQLException {
        // Only 单据状态 1 counts as posted, so a draft (0) has no movements to undo.
        return num(one("SELECT 单据状态 FROM Bills WHERE 单据ID = ?", id)).intValue() == 1;
    }

    /**
     * Column names are quoted into the SQL and values are bound in map order with the key last;
     * booleans become 1 or 0.
     */
    private void update(String table, Map<String, Object> values, String keyColumn, Object key) throws SQLException {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            sql.append(params.isEmpty() ? "" : ", ").append('"').append(e.getKey()).append("\" = ?");
            params.add(e.getValue() instanceof Boolean ? ((Boolean) e.getValue() ? 1 : 0) : e.getValue());
        }
        params.add(key);
        exec(sql.append(" WHERE \"").append(keyColumn).append("\" = ?").toString(), params.toArray());
    }

    private void exec(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        }
    }

    private List<Map<String, Object>> rows(String sql, Object... params) throws SQLException {
        List<Map<String, Object>> list = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    // Each row maps column label (the alias when one is given) to value in select
                    // order, which lets one() take the first column.
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                    list.add(row);
                }
            }
        }
        return list;
    }

    private Map<String, Object> row(String sql, Object... params) throws SQLException {
        List<Map<String, Object>> list = rows(sql, params);
        // No row gives an empty immutable map rather than null.
        return list.isEmpty() ? Map.of() : list.get(0);
    }

    private Object one(String sql, Object... params) throws SQLException {
        List<Map<String, Object>> list = rows(sql, params);
        // Returns null both when no row matches and when the first column is SQL NULL.
        return list.isEmpty() ? null : list.get(0).values().iterator().next();
    }

    /**
     * Numbers pass through, and anything else is parsed from its text; text that is not a number
     * gives 0, so "12.5" gives 12.5 and "abc" gives 0.
     */
    private static Number num(Object v) {
        if (v instanceof Number) return (Number) v;
        try {
            return Double.parseDouble(Server.text(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
