// Replaces the app's back-end server (the HTTP service at the pref neturladd): GetData.api, PostData.api, Bill2.api,
// addimage.api, image.api, PrnApp.api and FeedBack.asmx over an SQLite database made from schema.sql and seed.sql.
// Each request code is answered by its SQL text in calls.sql; Bills.java stores the bills of Bill2.api.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Server {
    static final Charset GBK = Charset.forName("GBK");
    /** Offline tables in the order of AppUtil.getTableNames: code 4999 + index. */
    static final List<String> TABLES = List.of("ZTlist", "UserList", "UserPower", "UserModule", "products", "ProdAddition", "Units",
            "UnitAddress", "Employees", "Departments", "StorHouses", "SystemInformation", "SystemDecimal", "PirceFieldMap",
            "StorHouseAuthorize", "UnitAuthorize", "DepartmentAuthorize", "ProductAuthorize", "CashBankAuthorize", "RecAccounts",
            "PayAccounts", "VipCards", "VIPCardProdJF", "VIPCardProddis", "TJSalesAdv", "TJSalesAdvList", "TJSalesAdvUnits",
            "TJStorHouse", "SetPriceSystem", "ProductStorePrice", "UnitPricelogInfo", "StorPricelogInfo", "StorageInfo",
            "QuotePriceLogInfo", "ProductBarCode", "companyinfo");
    /** Codes the client syncs incrementally (DbSyncTask.supportedVersions). */
    static final List<Integer> INCREMENTAL = List.of(5000, 5003, 5004, 5005, 5007, 5008, 5009, 5018, 5019, 5020, 5021, 5024,
            5025, 5026, 5028, 5029, 5030, 5031, 5032);
    static final Pattern INT = Pattern.compile("-?(0|[1-9][0-9]{0,17})");
    static final Pattern DEC = Pattern.compile("-?(0|[1-9][0-9]{0,14})\\.[0-9]{1,10}");

    record Call(String sql, Map<String, String> options) {
        /** A block with if=N:V serves only calls whose argument N is V. */
        boolean serves(List<String> args) {
            String cond = options.get("if");
            if (cond == null) return true;
            int n = Integer.parseInt(cond.substring(0, cond.indexOf(':')));
            return n <= args.size() && args.get(n - 1).trim().equals(cond.substring(cond.indexOf(':') + 1));
        }
    }

    final Connection db;
    final String address;
    final Map<String, List<Call>> calls = new HashMap<>();

    Server(Connection db, String address) throws IOException {
        this.db = db;
        this.address = address;
        String text = resource("calls.sql");
        Matcher m = Pattern.compile("(?m)^-- @(\\S+)(.*)$").matcher(text);
        List<int[]> starts = new ArrayList<>();
        List<String[]> heads = new ArrayList<>();
        while (m.find()) {
            starts.add(new int[]{m.start(), m.end()});
            heads.add(new String[]{m.group(1), m.group(2).trim()});
        }
        for (int i = 0; i < starts.size(); i++) {
            int end = i + 1 < starts.size() ? starts.get(i + 1)[0] : text.length();
            String sql = text.substring(starts.get(i)[1], end).replaceAll("(?m)^--.*$", "")
                    .replaceAll("PAGE\\((\\?\\d+),(\\?\\d+)\\)",
                            "LIMIT max(CAST($1 AS INTEGER),1) OFFSET max(CAST($2 AS INTEGER)-1,0)*max(CAST($1 AS INTEGER),1)")
                    .replaceAll("SINCE\\((\\?\\d+),(\\?\\d+)\\)", "(CASE CAST($2 AS INTEGER) WHEN 1 THEN date(DAY($1),'-6 days','weekday 1') "
                            + "WHEN 2 THEN date(DAY($1),'start of month') WHEN 3 THEN date(DAY($1),'start of month','-'||"
                            + "((CAST(strftime('%m',DAY($1)) AS INTEGER)-1)%3)||' months') ELSE DAY($1) END)")
                    .replaceAll("DAY\\((\\?\\d+)\\)", "date(coalesce(nullif($1,''),date('now','localtime')))");
            Map<String, String> options = new HashMap<>();
            for (String opt : heads.get(i)[1].split("\\s+"))
                if (!opt.isEmpty()) options.put(opt.contains("=") ? opt.substring(0, opt.indexOf('=')) : opt,
                        opt.contains("=") ? opt.substring(opt.indexOf('=') + 1) : "");
            for (String code : heads.get(i)[0].split(","))
                calls.computeIfAbsent(code, k -> new ArrayList<>()).add(new Call(sql.trim(), options));
        }
    }

    static String resource(String name) throws IOException {
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 32021;
        Path dir = Path.of(args.length > 1 ? args[1] : "data");
        Files.createDirectories(dir);
        Path file = dir.resolve("server.db");
        Files.deleteIfExists(file);
        Connection db = DriverManager.getConnection("jdbc:sqlite:" + file);
        String address = "127.0.0.1:" + port;
        try (Statement st = db.createStatement()) {
            for (String name : new String[]{"schema.sql", "seed.sql"})
                for (String sql : statements(resource(name).replaceAll("(?m)^--.*$", ""))) st.executeUpdate(sql);
        }
        try (PreparedStatement ps = db.prepareStatement("UPDATE ZTlist SET httpurl = ?")) {
            ps.setString(1, address);
            ps.executeUpdate();
        }
        Server server = new Server(db, address);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("server listening on " + address + ", database " + file);
    }

    static List<String> statements(String text) {
        List<String> list = new ArrayList<>();
        for (String s : text.split(";\\s*(\\r?\\n|$)")) if (!s.isBlank()) list.add(s.trim());
        return list;
    }

    // ---------------------------------------------------------------- HTTP

    synchronized void handle(HttpExchange ex) throws IOException {
        String body;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            String[] uid = query.getOrDefault("UID", "").split("/", 2);
            String[] device = uid[0].split("X", 2);
            Map<String, String> ctx = Map.of("zt", uid.length > 1 ? uid[1] : "", "device", device[0],
                    "pt", device.length > 1 ? device[1] : "", "address", address, "call", query.getOrDefault("Call", ""));
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "GetData.api":
                case "PostData.api": {
                    String param = query.get("Param");
                    if (raw.length > 0) param = bodyParam(ex, raw);
                    JSONArray arr = new JSONArray(param == null || param.isBlank() ? "[]" : param);
                    List<String> args = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) args.add(arr.isNull(i) ? "" : String.valueOf(arr.get(i)));
                    body = answer(query.getOrDefault("Call", ""), args, ctx).toString();
                    break;
                }
                case "Bill2.api":
                    body = new Bills(this).save(new JSONObject(new String(raw, GBK)), ctx).toString();
                    break;
                case "addimage.api":
                    body = image(Integer.parseInt(query.getOrDefault("Param", "0").trim()), raw).toString();
                    break;
                case "image.api": {
                    byte[] picture = picture(Integer.parseInt(query.getOrDefault("Param", "0").trim()));
                    if (picture == null) {
                        send(ex, 404, "text/plain", "no picture".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    send(ex, 200, "image/jpeg", picture);
                    return;
                }
                case "PrnApp.api":
                    body = answer("PrnApp", Arrays.asList(query.getOrDefault("zt", ""), query.getOrDefault("billid", ""),
                            query.getOrDefault("billtype", ""), query.getOrDefault("styleid", ""), query.getOrDefault("UserID", "")),
                            ctx).toString();
                    break;
                case "FeedBack.asmx":
                    type = "text/xml; charset=utf-8";
                    body = soap(new String(raw, StandardCharsets.UTF_8), ctx);
                    break;
                default:
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
        } catch (Exception e) {
            body = error(e.getClass().getSimpleName() + ": " + e.getMessage()).toString();
        }
        send(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        return map;
    }

    /** URL-decodes as UTF-8, or as GBK when the bytes are not UTF-8. */
    static String decode(String s) {
        String text = URLDecoder.decode(s, StandardCharsets.UTF_8);
        return text.indexOf('\uFFFD') >= 0 ? URLDecoder.decode(s, GBK) : text;
    }

    /** The argument array of a POST: the JSON body, a form field Param or a multipart part Param. */
    static String bodyParam(HttpExchange ex, byte[] raw) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(raw, GBK);
        if (type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("name=\"Param\"\\r?\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n(.*?)\\r?\\n--", Pattern.DOTALL).matcher(text);
            return m.find() ? m.group(1).replace("''", "'") : "[]";
        }
        if (type.startsWith("application/x-www-form-urlencoded") && text.startsWith("Param=")) {
            return URLDecoder.decode(text.substring(6), GBK);
        }
        return text;
    }

    static JSONObject error(String message) {
        return new JSONObject().put("success", 0).put("Result", message);
    }

    // ---------------------------------------------------------------- calls

    JSONObject answer(String code, List<String> args, Map<String, String> ctx) throws SQLException {
        if (code.matches("\\d+") && Integer.parseInt(code) >= 4999 && Integer.parseInt(code) < 4999 + TABLES.size())
            return tablePage(Integer.parseInt(code), args);
        Call call = call(code, args);
        if (call == null) return error("不支持的请求：" + code);
        List<Map<String, Object>> rows = new ArrayList<>();
        List<String[]> fields = new ArrayList<>();
        run(call.sql(), args, ctx, rows, fields);
        if (call.options().containsKey("json")) {
            if (rows.isEmpty()) return error(call.options().getOrDefault("err", "没有数据"));
            JSONObject json = new JSONObject();
            rows.get(0).forEach((k, v) -> json.put(k, v == null ? "" : v));
            if (!json.has("success") && !json.has("isSuccess")) json.put("success", 1);
            return json;
        }
        JSONObject reply = rows(fields, rows);
        String top = call.options().get("top");
        if (top != null && !rows.isEmpty()) reply.put(top, text(rows.get(0).get(top)));
        return reply;
    }

    Call call(String code, List<String> args) {
        for (Call call : calls.getOrDefault(code, List.of())) if (call.serves(args)) return call;
        return null;
    }

    /** Runs the statements of one call in a transaction; the rows of the last SELECT go to rows and fields. */
    void run(String sql, List<String> args, Map<String, String> ctx, List<Map<String, Object>> rows, List<String[]> fields)
            throws SQLException {
        boolean own = db.getAutoCommit(); // a call run inside a bill save joins its transaction
        if (own) db.setAutoCommit(false);
        try {
            for (String statement : statements(sql)) {
                try (PreparedStatement ps = db.prepareStatement(statement)) {
                    bind(ps, args, ctx);
                    if (ps.execute()) {
                        rows.clear();
                        fields.clear();
                        try (ResultSet rs = ps.getResultSet()) {
                            ResultSetMetaData md = rs.getMetaData();
                            for (int i = 1; i <= md.getColumnCount(); i++)
                                fields.add(new String[]{md.getColumnLabel(i), String.valueOf(md.getColumnTypeName(i)).toUpperCase()
                                        .contains("INT") ? "int" : "nvarchar"});
                            while (rs.next()) {
                                Map<String, Object> row = new LinkedHashMap<>();
                                for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), rs.getObject(i));
                                rows.add(row);
                            }
                        }
                    }
                }
            }
            if (own) db.commit();
        } catch (SQLException e) {
            if (own) db.rollback();
            throw e;
        } finally {
            if (own) db.setAutoCommit(true);
        }
    }

    /** ?1..?89 = arguments (numbers bound as numbers), ?90 account set, ?91 device uid, ?92 platform code, ?93 host:port,
     *  ?94 request code. */
    static void bind(PreparedStatement ps, List<String> args, Map<String, String> ctx) throws SQLException {
        int count = ps.getParameterMetaData().getParameterCount();
        for (int i = 1; i <= count; i++) {
            Object v = switch (i) {
                case 90 -> ctx.get("zt");
                case 91 -> ctx.get("device");
                case 92 -> ctx.get("pt");
                case 93 -> ctx.get("address");
                case 94 -> value(ctx.getOrDefault("call", ""));
                default -> i <= args.size() ? value(args.get(i - 1)) : "";
            };
            ps.setObject(i, v);
        }
    }

    static Object value(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (INT.matcher(t).matches()) return Long.parseLong(t);
        if (DEC.matcher(t).matches()) return Double.parseDouble(t);
        return s;
    }

    static String text(Object v) {
        if (v == null) return "";
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        if (v instanceof byte[]) return Base64.getEncoder().encodeToString((byte[]) v);
        return v.toString();
    }

    static JSONObject rows(List<String[]> fields, List<Map<String, Object>> rows) {
        JSONArray f = new JSONArray();
        for (String[] field : fields) f.put(new JSONArray().put(field[0]).put(field[1]));
        JSONArray data = new JSONArray();
        for (Map<String, Object> row : rows) {
            JSONArray r = new JSONArray();
            for (Object v : row.values()) r.put(text(v));
            data.put(r);
        }
        return new JSONObject().put("success", 1).put("D_Fields", f).put("D_Data", data);
    }

    /** One page of an offline table: (ps, pg[, lastEditTime]); 5027 (pg from 0) pages by 1000, 5028 is whole. */
    JSONObject tablePage(int code, List<String> args) throws SQLException {
        String table = TABLES.get(code - 4999);
        boolean incremental = INCREMENTAL.contains(code);
        List<String[]> fields = new ArrayList<>();
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("PRAGMA table_info(\"" + table + "\")")) {
            while (rs.next()) {
                String name = rs.getString("name");
                String type = rs.getString("type").toUpperCase().contains("INT") ? "int" : "nvarchar";
                if (incremental && fields.isEmpty()) type = "autoinc";
                fields.add(new String[]{name, type});
            }
        }
        long size = 1000, offset = 0, since = 0;
        if (code == 5027) offset = args.isEmpty() ? 0 : Math.max(0, Long.parseLong(args.get(0).trim())) * size;
        else if (code == 5028) size = -1;
        else {
            if (args.size() > 0 && !args.get(0).isBlank()) size = Long.parseLong(args.get(0).trim());
            if (args.size() > 1 && !args.get(1).isBlank()) offset = Math.max(0, Long.parseLong(args.get(1).trim()) - 1) * size;
            if (incremental && args.size() > 2 && !args.get(2).isBlank()) since = Long.parseLong(args.get(2).trim());
        }
        String where = incremental && fields.stream().anyMatch(f -> f[0].equals("editTime")) ? " WHERE editTime > ?" : " WHERE ? >= 0";
        String order = table.endsWith("Accounts") ? "1" : "rowid"; // RecAccounts and PayAccounts are views
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM \"" + table + "\"" + where + " ORDER BY " + order + " LIMIT ? OFFSET ?")) {
            ps.setLong(1, since);
            ps.setLong(2, size);
            ps.setLong(3, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= fields.size(); i++) row.put(fields.get(i - 1)[0], rs.getObject(i));
                    rows.add(row);
                }
            }
        }
        return rows(fields, rows);
    }

    // ---------------------------------------------------------------- pictures and SOAP

    /** addimage.api: Param = +goodsId stores the Base64 JPEG of the body, -goodsId deletes the goods picture. */
    JSONObject image(int goods, byte[] body) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT 1 FROM products WHERE 商品ID = ?")) {
            ps.setInt(1, Math.abs(goods));
            if (!ps.executeQuery().next()) return error("商品不存在");
        }
        if (goods > 0) {
            byte[] picture = Base64.getMimeDecoder().decode(new String(body, StandardCharsets.ISO_8859_1));
            try (PreparedStatement ps = db.prepareStatement(
                    "REPLACE INTO GoodsImages(商品ID, 图片, 上传时间) VALUES(?, ?, datetime('now', 'localtime'))")) {
                ps.setInt(1, goods);
                ps.setBytes(2, picture);
                ps.executeUpdate();
            }
            return new JSONObject().put("success", 1).put("Result", "图片上传成功").put("size", picture.length);
        }
        try (PreparedStatement ps = db.prepareStatement("DELETE FROM GoodsImages WHERE 商品ID = ?")) {
            ps.setInt(1, -goods);
            return new JSONObject().put("success", 1).put("Result", ps.executeUpdate() > 0 ? "图片已删除" : "没有图片");
        }
    }

    byte[] picture(int goods) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT 图片 FROM GoodsImages WHERE 商品ID = ?")) {
            ps.setInt(1, goods);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getBytes(1) : null;
        }
    }

    /** SOAP 1.1 (.NET asmx form): the method's child elements are the call's arguments in order. */
    String soap(String xml, Map<String, String> ctx) throws SQLException {
        Matcher m = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)[^>]*>(.*?)</(?:\\w+:)?\\1>", Pattern.DOTALL).matcher(xml);
        String method = m.find() ? m.group(1) : "";
        List<String> args = new ArrayList<>();
        if (!method.isEmpty()) {
            Matcher p = Pattern.compile("<(?:\\w+:)?(\\w+)[^>]*?(?:/>|>(.*?)</(?:\\w+:)?\\1>)", Pattern.DOTALL).matcher(m.group(2));
            while (p.find()) args.add(unescape(p.group(2) == null ? "" : p.group(2)));
        }
        String result = "";
        Call call = call(method, args);
        if (call != null) {
            List<Map<String, Object>> rows = new ArrayList<>();
            run(call.sql(), args, ctx, rows, new ArrayList<>());
            if (!rows.isEmpty()) result = text(rows.get(0).values().iterator().next());
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><"
                + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + escape(result) + "</" + method
                + "Result></" + method + "Response></soap:Body></soap:Envelope>";
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
