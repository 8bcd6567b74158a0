/*
 * Formats and sends order receipts to a Bluetooth printer from a single daemon thread that runs
 * its own Looper, and routes print requests to cloud printing or to a device-picker screen
 * instead. Callers get the singleton, start it, then call printOrder or post messages to
 * getHandler. printWithCheck first loads the layout lists (head, body, tail, company, footer) from
 * saved JSON or resource defaults. The handler's message 101 then runs loadBundle to compute
 * totals, connects the socket and calls printReceipt for each copy. The layout lists, socket,
 * device, permissions and callback are shared instance state across these steps, and results are
 * reported through the PrintCallback.
 */
package app.order3;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseActivity;
import com.fensatra.t1fy.activity.BaseApplication;
import com.fensatra.t1fy.activity.BaseOrderAdd;
import com.fensatra.t1fy.activity.BlueToothPrinterSet;
import com.fensatra.t1fy.activity.BluetoothMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pricing.ErrorListener;
import pricing.PrintCallback;

public class BluetoothPrinter extends Thread {
    /**
     * One printer thread per process; getInstance swaps in a fresh instance once this one's thread
     * has terminated.
     */
    private static BluetoothPrinter INSTANCE = new BluetoothPrinter();
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Layout keys per receipt section; an entry may carry a '|' suffix, which every reader cuts
     * off before using the text. contentList holds lookup entries split on '|' into label, one or
     * more data field names, and a trailing numeric category.
     */
    private List<String> headList, bodyList, tailList, companyList, footerList, contentList;
    /**
     * orderList and secondOrderList are the item rows of the bundle's list1 and list2 and are
     * reset on every loadBundle; settings rows supply Content/IfAllow pairs copied into the bundle
     * before the company section.
     */
    private List<Map<String, String>> orderList, settings, secondOrderList;
    /**
     * Bundle of the order being printed; loadBundle also writes computed totals and vip card
     * fields into it, and writeSection reads every printed value from it.
     */
    private Bundle printBundle;
    /**
     * Created only inside run, so it is null until the thread has started and its Looper is
     * prepared.
     */
    private Handler handler;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private PrintCallback callback;
    /**
     * Raw header bytes taken from the first settings row; printed only when the company layout
     * asked for a header.
     */
    private byte[] headerBytes;
    /**
     * lineWidth is the paper width in single-width characters (32, 48 or 68 by printType);
     * columnGap is recomputed by buildTabStops for each receipt and never drops below 2.
     */
    private int printCopies = 1, blankLines = 3, lineWidth = 32, columnGap = 2;
    private int printType = 0;
    /**
     * Encoding for every string sent to the printer; all getBytes calls use it, so byte counts for
     * padding depend on it.
     */
    private String charset = "";
    /**
     * CR LF line ending written after every printed line.
     */
    private byte[] newline = new byte[]{0x0D, 0x0A};
    /**
     * Boxed so that null means the permissions are not loaded yet; printOrder and printWithCheck
     * load them first, and writeSection and shouldMask unbox them, so both must be set before
     * printing.
     */
    private Boolean canViewAmount, canViewCost;
    /**
     * useSeparator lets an item row wrap onto a second line, hasHeader comes from a marker in the
     * company layout, and erasure is passed to every decimal formatting call.
     */
    private boolean useSeparator = true, hasHeader = true, erasure = false;

    /**
     * Daemon thread so an idle printer loop never keeps the process alive.
     */
    private BluetoothPrinter() {
        setName("printThread");
        setDaemon(true);
        headList = new ArrayList<>();
        bodyList = new ArrayList<>();
        tailList = new ArrayList<>();
        companyList = new ArrayList<>();
        contentList = new ArrayList<>();
        footerList = new ArrayList<>();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Prints free text from message 100: sends the init command and header, writes each piece of
     * the split text with its own line ending, adds blankLines empty lines, then sleeps before
     * reporting success so the printer can finish.
     */
    private void printText(String text) {
        try {
            int size = 0;
            OutputStream os = socket.getOutputStream();
            byte[] head1 = new byte[]{};
            byte[] cmd = new byte[]{0x1B, 0x40};

            // 初始化打印机
            os.write(cmd);
            os.write(newline);

            // 打印header
            if (headerBytes != null) {
                os.write(new byte[]{});
                os.write(new byte[]{});
                os.write(new byte[]{});
                os.write(headerBytes);
            }
            os.write(newline);
            os.write(cmd);
            // Each piece is encoded separately and its byte count added to size, which later sets
            // the wait time.
            for (String line : text.split("")) {
                byte[] bytes = line.getBytes(charset);
                size += bytes.length;
                os.write(bytes);
                os.write(newline);
                // A piece ending in a tab is followed by the empty head1 array instead of a fresh
                // init command.
                if (line.length() > 1 && line.charAt(line.length() - 1) == '\t') {
                    os.write(head1);
                } else {
                    os.write(cmd);
                }
            }
            int offset = 0;
            while (offset < blankLines) {
                os.write(newline);
                offset++;
            }
            os.flush();
            // Waits 2 seconds per started 1000 bytes, with a minimum of one block: 600 bytes gives
            // ceil(1000/1000)*2000 = 2000 ms, 2500 bytes gives ceil(2.5)*2000 = 6000 ms.
            Thread.sleep((int) Math.ceil((size < 1000 ? 1000 : size) / 1000f) * 2000);
            // An empty message with no exception is how callers are told the print succeeded.
            if (callback != null) {
                callback.onPrintResult("", null);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
            if (callback != null) {
                if (ignored instanceof IOException) {
                    callback.onPrintResult("打印时发生错误,请重试", ignored);
                } else {
                    callback.onPrintResult("发生意料外错误", ignored);
                }
            }
        }
    }

    /**
     * Removes entries in place from a layout list through the iterator, so the change lasts until
     * printWithCheck clears and reloads the lists; printBundle must already be set.
     */
    private void filterItems(List<String> list) {
        Iterator<String> iterator = list.listIterator();
        boolean noVipCard = StringUtils.isEmpty(printBundle.getParcelable("vipCard"));
        boolean platformOrDemo = BaseApplication.isPlatformOrDemo();
        while (iterator.hasNext()) {
            String value = iterator.next();
            if (value == null)
                continue;
            // One marker is always dropped, three more only when the bundle has no vip card, and
            // one more only when the app is not in platform or demo mode; null entries are kept.
            if (value.contains("") || noVipCard && (value.contains("") || value.contains("") || value.contains("")) || !platformOrDemo && value.contains("")) {
                iterator.remove();
            }
        }
    }

    /**
     * Writes one line ending as a probe that the socket is still alive; on IOException it closes
     * the socket and returns the result of a fresh connect.
     */
    private boolean flushLine() {
        try {
            OutputStream os = socket.getOutputStream();
            os.write(newline);
            os.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            closeSocket();
            return connect();
        }
    }

    /**
     * Makes up to three attempts at an insecure RFCOMM connection, sleeping 500 ms after each
     * failure, and breaks out on the first success.
     */
    private boolean connect() {
        if (isBluetoothEnabled() && device != null) {
            int tries = 0;
            do {
                try {
                    // Each attempt builds a new socket, because a failed socket is set to null
                    // before the retry.
                    socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(""));
                    socket.connect();
                    break;
                } catch (Exception e) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                        e.printStackTrace();
                    }
                    socket = null;
                    // Only the third failed attempt (tries == 2) reports to the callback, so a
                    // single failure stays silent.
                    if (tries == 2 && callback != null) {
                        e.printStackTrace();
                        callback.onPrintResult("打开设备端口失败", e);
                    }
                }
            } while (++tries < 3);
        }
        // True only when a device is set and an attempt connected; with Bluetooth off or no device
        // it returns false without trying.
        return device != null && socket != null;
    }

    /**
     * Builds the whole receipt in memory and sends it in one write, so an error while formatting
     * sends nothing; any failure is reported to the callback and returns false.
     */
    private boolean printReceipt() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        boolean isSuccess = true;
        try {
            byte[] separate = new byte[]{}, cmd = new byte[]{0x1B, 0x40};
            // Order type defaults to 1; types 14, 7, 5, 4, 0 and 101 change labels, stock keys,
            // masking and totals here and in the helpers.
            int orderType = printBundle.getInt("ordertypeid", 1);

            // 初始化打印机
            buffer.write(cmd);
            buffer.write(newline);

            // 打印header
            if (headerBytes != null && hasHeader) {
                buffer.write(new byte[]{});
                buffer.write(new byte[]{});
                buffer.write(separate);
                buffer.write(headerBytes);
                buffer.write(newline);
                buffer.write(cmd);
            }
            // 打印单据标题
            writeSection(headList, buffer, orderType);
            // 打印分割线
            for (int i = 0; i < lineWidth; i++) {
                buffer.write('=');
            }
            buffer.write(newline);
            // 构建伪压表制表符(同时计算列间距)
            buildTabStops();
            // 打印标题行
            int length = 0;
            // Column titles are separated by columnGap spaces, with none after the last one.
            for (String body : bodyList) {
                if (body.indexOf('|') > 0) {
                    body = body.substring(0, body.indexOf('|'));
                }
                byte[] bytes = body.getBytes(charset);
                buffer.write(bytes);
                length++;

                if (length != bodyList.size()) {
                    for (int k = 0; k < columnGap; k++) {
                        buffer.write(' ');
                    }
                }
            }
            buffer.write(newline);
            //打印分割线
            for (int i = 0; i < lineWidth; i++) {
                buffer.write('=');
            }
            buffer.write(newline);
            // Order type 14 prints an extra label line before each of its two item lists.
            if (orderType == 14) {
                buffer.write(separate);
                buffer.write("".getBytes(charset));
                buffer.write(newline);
            }
            buffer.write(cmd);
            // For each body column, strArray holds the split of the first contentList entry
            // starting with that column's title: title, data field names, then the category
            // number.
            String[][] strArray = new String[bodyList.size()][];
            for (int j = 0; j < bodyList.size(); j++) {
                String column = bodyList.get(j);
                if (column.indexOf('|') > 0) {
                    column = column.substring(0, column.indexOf('|'));
                }
                for (String content : contentList) {
                    if (content.startsWith(column)) {
                        strArray[j] = content.split("\\|");
                        break;
                    }
                }
            }
            // 打印单据信息
            writeItems(orderList, buffer, strArray, orderType);

            if (orderType == 14) {
                buffer.write(separate);
                buffer.write("".getBytes(charset));
                buffer.write(newline);
            }
            buffer.write(cmd);
            writeItems(secondOrderList, buffer, strArray, orderType);

            for (int i = 0; i < lineWidth; i++) {
                buffer.write('-');
            }
            buffer.write(newline);
            writeSection(tailList, buffer, orderType);
            // Settings are copied into the bundle after the tail section and before the company
            // section, so only the company lines can show those values.
            if (settings != null) {
                for (Map<String, String> setting : settings) {
                    printBundle.putString(setting.get("Content"), setting.get("IfAllow"));
                }
            }
            writeSection(companyList, buffer, orderType);
            // 打印打印时间
            buffer.write("".getBytes(charset));
            buffer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()).getBytes(charset));
            buffer.write(newline);

            buffer.write("".getBytes(charset));
            // Underline of two thirds of the width, for example 32 * 2 / 3 = 21 underscores.
            for (int i = 0, row = lineWidth * 2 / 3; i < row; i++) {
                buffer.write('_');
            }
            buffer.write(newline);
            //打印脚标
            for (String footer : footerList) {
                buffer.write(footer.getBytes(charset));
                buffer.write(newline);
            }
            for (int i = 0; i < blankLines; i++) {
                buffer.write(newline);
            }
            // initialize printer
            buffer.write(cmd);
            buffer.close();
            // The socket must be connected here; the handler calls this only after checking that
            // socket is non-null.
            OutputStream os = socket.getOutputStream();
            os.write(buffer.toByteArray());
            os.flush();
        } catch (Exception ignored) {
            ignored.printStackTrace();
            if (callback != null) {
                if (ignored instanceof IOException) {
                    callback.onPrintResult("打印时发生错误", ignored);
                } else {
                    callback.onPrintResult("发生意料外错误", ignored);
                }
            }
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Returns an array with two leading command bytes, a trailing zero and, from index 2, one
     * cumulative end position per body column; writeItems pads each column up to these positions,
     * and columnGap is updated as a side effect.
     */
    private byte[] buildTabStops() {
        int tmpColumns = 0;
        byte[] tabStops = new byte[bodyList.size() + 2];
        tabStops[0] = 0x1B;
        tabStops[1] = 0x44;
        tabStops[tabStops.length - 1] = 0x00;
        String[] buffs = new String[bodyList.size()];
        for (int i = 0; i < bodyList.size(); i++) {
            String body = bodyList.get(i);
            if (body.indexOf('|') > 0) {
                body = body.substring(0, body.indexOf('|'));
            }
            buffs[i] = body;
            // Each title character is counted as two printer columns, so titles are treated as
            // double-width text.
            tmpColumns += body.length() * 2;
        }
        // The space left after the titles is split evenly between column gaps: four two-character
        // titles on 32 columns give (32 - 16) / 3 = 5.
        columnGap = (lineWidth - tmpColumns) / (bodyList.size() - 1);
        if (columnGap < 2) {
            columnGap = 2;
        }
        int k = 0x00;
        // Positions accumulate: with gap 5 and two-character titles the stops are 9, 18, 27 and
        // 36.
        for (int i = 2; i < tabStops.length - 1; i++) {
            int offset = 2;
            tabStops[i] = (byte) (k + columnGap + buffs[i - 2].length() * offset);
            k = tabStops[i];
        }
        return tabStops;
    }

    /**
     * Closes the streams and the socket, and always clears the field so the next print connects
     * again.
     */
    private void closeSocket() {
        if (socket != null) {
            try {
                socket.getOutputStream().close();
                socket.getInputStream().close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                socket = null;
            }
        }
    }

    /**
     * Starts bonding through the device's createBond method found by reflection; a failure is
     * reported to the callback and returns false.
     */
    private boolean pairDevice() {
        try {
            Method m = device.getClass().getDeclaredMethod("createBond");
            m.setAccessible(true);
            m.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onPrintResult("", null);
            }
            return false;
        }
        return true;
    }

    public static BluetoothPrinter getInstance() {
        // A released printer's thread has ended and cannot start again, so the MyService created
        // next (after a logout and a new login) gets a new one.
        if (INSTANCE.getState() == State.TERMINATED)
            INSTANCE = new BluetoothPrinter();
        return INSTANCE;
    }

    /**
     * Turns this thread into a Looper thread; handler is available to other threads only after
     * this has run.
     */
    @Override
    public void run() {
        // This thread was built without a Runnable, so super.run() returns without doing anything.
        super.run();
        Looper.prepare();
        handler = new PrintHandler(Looper.myLooper());
        Looper.loop(); // 让消息开始处理起来
    }

    /**
     * Closes the connection and turns the Bluetooth adapter off, then quits the Looper so run
     * returns and the thread terminates; handler must already exist.
     */
    public void release() {
        if (isBluetoothEnabled()) {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            closeSocket();
            bluetoothAdapter.disable();
        }
        handler.getLooper().quit();
    }

    /**
     * Returns null rather than an empty set when Bluetooth is off.
     */
    public Set<BluetoothDevice> getPairedDevices() {
        return isBluetoothEnabled() ? bluetoothAdapter.getBondedDevices() : null;
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Ignores empty and http addresses; a new address closes the open socket so the next print
     * connects to the new device.
     */
    public void setDeviceAddress(String address) {
        if (isBluetoothEnabled() && !StringUtils.isEmpty(address) && !address.startsWith("http")) {
            //当前没有设备或与请求的地址不一致时,关闭连接并重新获取设备
            if ((device == null || !address.equals(device.getAddress()))) {
                closeSocket();
                device = bluetoothAdapter.getRemoteDevice(address);
            }
        }
    }

    /**
     * Stores the bundle for printing and writes totals into it: quantity and amount summed over
     * list1, then list2 added (or subtracted for type 14), then the discount applied.
     */
    private void loadBundle(Bundle bundle) {
        printBundle = bundle;
        int orderType = bundle.getInt("ordertypeid", 1);
        BigDecimal totalNumber = BigDecimal.ZERO, totalAmount = BigDecimal.ZERO;
        // Both lists are reset first so rows from an earlier order are never reprinted.
        orderList = secondOrderList = null;
        Parcelable list1 = bundle.getParcelable("list1");
        if (list1 instanceof ParcelableList) {
            orderList = ((ParcelableList) list1).getItems();
            Map<String, BigDecimal> decimalMap = AppUtil.summarizeOrders(orderList);
            totalNumber = totalNumber.add(decimalMap.get("number"));
            // Type 101 totals use totalmoney, while every other type uses totaldismoney.
            totalAmount = orderType == 101 ? totalAmount.add(decimalMap.get("totalmoney")) : totalAmount.add(decimalMap.get("totaldismoney"));
            bundle.putString("成本金额合计", AppUtil.formatDecimal(decimalMap.get("cosmoney"), 8, erasure));
            bundle.putString("", AppUtil.formatDecimal(decimalMap.get("totalmoney"), StringUtils.AMOUNT_SCALE, erasure));
        }
        Parcelable list2 = bundle.getParcelable("list2");
        if (list2 instanceof ParcelableList) {
            secondOrderList = ((ParcelableList) list2).getItems();
            Map<String, BigDecimal> decimalMap = AppUtil.summarizeOrders(secondOrderList);
            // For type 14 the second list is subtracted, so 10 units in list1 and 3 in list2 give
            // a total of 7; type 101 ignores the second list's totals.
            if (orderType == 14) {
                totalNumber = totalNumber.subtract(decimalMap.get("number"));
                totalAmount = totalAmount.subtract(decimalMap.get("totaldismoney"));
            } else if (orderType != 101) {
                totalNumber = totalNumber.add(decimalMap.get("number"));
                totalAmount = totalAmount.add(decimalMap.get("totaldismoney"));
            }
        }
        Object o = bundle.getString("preferential", null);
        // The discount is added for type 101 and subtracted for every other type; the preferential
        // string is used when present, otherwise a second bundle value.
        totalAmount = orderType == 101 ? totalAmount.add(AppUtil.toBigDecimal(o == null ? bundle.get("") : o)) : totalAmount.subtract(AppUtil.toBigDecimal(o == null ? bundle.get("") : o));
        bundle.putString("", AppUtil.formatDecimal(totalAmount, erasure));
        bundle.putString("", AppUtil.formatDecimal(totalNumber, StringUtils.QTY_SCALE, erasure));
        // Vip card fields are copied into the bundle so layout keys can print them by name.
        list1 = bundle.getParcelable("vipCard");
        if (list1 instanceof ParcelableMap) {
            Map<String, String> map = ((ParcelableMap) list1).getMap();
            if (!StringUtils.isEmpty(map)) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
            }
        }
        // Tail filtering runs last because it reads the vip card that was just stored.
        filterItems(tailList);
    }

    /**
     * Writes one "label:value" line per layout key; the value is looked up through contentList,
     * masked with *** when the category requires permissions the user lacks, and in wide format
     * (printType 2) pairs of items share a line.
     */
    private void writeSection(List<String> list, OutputStream stream, int orderType) throws IOException {
        List<String> content = contentList;
        String charset = this.charset;
        // Unboxing here needs both permissions loaded, or it throws.
        boolean canViewAmount = this.canViewAmount;
        boolean canViewCost = this.canViewCost;
        boolean isOdd = true, isSpecial, pass, missing;
        for (int i = 0; i < list.size(); i++) {
            String key = list.get(i);
            // isOdd becomes false for index 0 and true for index 1, so even-indexed items are the
            // left half of a pair.
            isOdd = !isOdd;
            pass = false;
            missing = true;
            if (key.indexOf('|') > 0) {
                key = key.substring(0, key.indexOf('|'));
            }
            byte[] bytes = key.getBytes(charset);
            // num counts the bytes already on the line (label plus colon) for padding to half
            // width.
            int num = bytes.length + 1;
            stream.write(bytes);
            stream.write(':');

            // Without a matching contentList entry the key itself is the only element, so its last
            // element is parsed as the category.
            String[] arr = new String[]{key};
            if ((orderType == 14 || orderType == 7) && key.startsWith("")) {
                arr = "出库仓库|outstock|库房2".split("\\|");
            } else {
                for (String a : content) {
                    if (a.startsWith(key)) {
                        arr = a.split("\\|");
                        break;
                    }
                }
            }
            // A category above zero needs the amount permission, or both amount and cost when the
            // category is 32 or more or the order type is 5 or 0.
            int condition = AppUtil.toInt(arr[arr.length - 1]);
            if (condition > 0) {
                if ((condition >>> 5) <= 0 && orderType != 5 && orderType != 0) {
                    pass = canViewAmount;
                } else {
                    pass = canViewAmount && canViewCost;
                }
            }
            // Only category 1 or 32 to 63 is masked; other categories print whatever the
            // permission check says.
            isSpecial = condition == 1 || (condition >>> 5) == 1;
            if (!isSpecial || pass) {
                // Plain values are printed as stored; categories 1, 32 to 63 and a last element of
                // "2" are formatted as decimals, with quantity scale for "2" and amount scale
                // otherwise.
                if (!isSpecial && !"2".equals(arr[arr.length - 1])) {
                    for (int k = 1; k < arr.length; k++) {
                        if (!TextUtils.isEmpty(printBundle.getString(arr[k], ""))) {
                            bytes = printBundle.getString(arr[k], "").getBytes(charset);
                            num += bytes.length;
                            stream.write(bytes);
                            missing = false;
                            break;
                        }
                    }
                } else {
                    int scale = "2".equals(arr[arr.length - 1]) ? StringUtils.QTY_SCALE : StringUtils.AMOUNT_SCALE;
                    for (int k = 1; k < arr.length; k++) {
                        if (!TextUtils.isEmpty(printBundle.getString(arr[k], ""))) {
                            bytes = AppUtil.formatDecimal(printBundle.getString(arr[k], ""), scale, erasure).getBytes(charset);
                            num += bytes.length;
                            stream.write(bytes);
                            missing = false;
                            break;
                        }
                    }
                }
                // 没有值时用空格占位
                if (missing) {
                    num++;
                    stream.write(' ');
                }
            } else {
                num += 3;
                stream.write("***".getBytes(charset));
            }
            // 奇数项、最后一项或非宽幅格式时换行
            if (isOdd || list.size() - 1 == i || printType != 2) {
                stream.write(newline);
            } else {
                // 用空格补全列
                for (; num < (lineWidth / 2); num++) {
                    stream.write(' ');
                }
            }
        }
    }

    /**
     * Prints one line per row of the given list (rows with ListID below zero are skipped), each
     * body column padded to its tab stop, masked with *** or formatted as a decimal according to
     * its contentList category.
     */
    private void writeItems(List<Map<String, String>> secondOrderList, OutputStream buffer, String[][] strArray, int orderType) throws IOException {
        String key = "outstock";
        // Rows fall back to the order's stock field for types 5, 0 and 4 and for the second list
        // of type 14, and to outstock otherwise; the reference comparison tells the two lists
        // apart.
        if (orderType == 5 || orderType == 0 || orderType == 4 ||
                orderType == 14 && secondOrderList == this.secondOrderList) {
            key = "stock";
        }
        if (!StringUtils.isEmpty(secondOrderList)) {
            // 构建伪压表制表符
            byte[] pseudoTabs = buildTabStops();
            byte[] byteArray;
            for (Map<String, String> second : secondOrderList) {
                if (AppUtil.toInt(second.get("ListID")) < 0) {
                    continue;
                }
                boolean finalOne;
                int num = 0;
                for (int k = 0; k < bodyList.size(); k++) {
                    String col = bodyList.get(k);
                    finalOne = false;
                    // strArray[k] is the contentList split for this column, and its last element
                    // is the category.
                    int ifWhat = AppUtil.toInt(strArray[k][strArray[k].length - 1]);
                    if (ifWhat <= 0) {
                        boolean stock = col.contains("") && (AppUtil.toInt(second.get("")) <= 0);
                        for (int i = 1; i < strArray[k].length; i++) {
                            String value = second.get(strArray[k][i]);
                            if (stock) {
                                // 没有库存时使用单据的仓库
                                value = printBundle.getString(key);
                            }
                            if (!TextUtils.isEmpty(value)) {
                                byte[] byteValue = value.getBytes(charset);
                                num += byteValue.length;
                                // finalOne marks a value as wide as its title column plus the gap,
                                // so it gets one space instead of padding.
                                finalOne = byteValue.length >= strArray[k][0].length() * 2 + columnGap;
                                buffer.write(byteValue);
                                break;
                            }
                        }
                    } else {
                        // shouldMask masks odd categories without permission; categories of 32 and
                        // up are shifted down by 5 bits, so 33 becomes scale case 1 (amount), 2
                        // quantity, 3 price.
                        boolean skip = shouldMask(ifWhat, orderType);
                        if (skip) {
                            num += 3;
                            buffer.write("***".getBytes(charset));
                        } else {
                            if ((ifWhat >>> 5) > 0) {
                                ifWhat = ifWhat >>> 5;
                            }
                            int scale = StringUtils.AMOUNT_SCALE;
                            switch (ifWhat) {
                                case 1:
                                    scale = StringUtils.AMOUNT_SCALE;
                                    break;
                                case 2:
                                    scale = StringUtils.QTY_SCALE;
                                    break;
                                case 3:
                                    scale = StringUtils.PRICE_SCALE;
                                    break;
                            }
                            for (int i = 1; i < strArray[k].length; i++) {
                                if (!TextUtils.isEmpty(second.get(strArray[k][i]))) {
                                    if ("".equals(col)) {
                                        byteArray = AppUtil.formatDecimal(AppUtil.toBigDecimal(second.get(strArray[k][i])).multiply(AppUtil.toBigDecimal(second.containsKey("") ? second.get("") : second.get(""))), scale, erasure).getBytes(charset);
                                    } else {
                                        byteArray = AppUtil.formatDecimal(second.get(strArray[k][i]), scale, erasure).getBytes(charset);
                                    }
                                    num += byteArray.length;
                                    finalOne = byteArray.length >= strArray[k][0].length() * 2 + columnGap;
                                    buffer.write(byteArray);
                                    break;
                                }
                            }
                        }
                    }
                    // After this column a flag may be appended, and with useSeparator on the row
                    // breaks onto a second line; num restarts at zero so later columns pad from
                    // the new line's start.
                    if (col.contains("")) {
                        if (AppUtil.isTrue(second.get(""))) {
                            buffer.write("".getBytes(charset));
                        } else if (!StringUtils.isEmpty(second.get(""))) {
                            buffer.write("".getBytes(charset));
                        }
                        if (useSeparator) {
                            buffer.write(newline);
                            byteArray = "".getBytes();
                            buffer.write(byteArray);
                            num = 0;
                            finalOne = false;
                        }
                    }
                    // 未超出列宽或者为最后一列
                    if (!finalOne && (k == bodyList.size() - 1 || num < pseudoTabs[k + 2])) {
                        if (k != bodyList.size() - 1) {
                            // 用空格补全列
                            while (num < pseudoTabs[k + 2]) {
                                buffer.write(' ');
                                num++;
                            }
                        }
                    } else {
                        //打印单据字段分割符
                        buffer.write(' ');
                        num++;
                    }
                }
                buffer.write(newline);
            }
        }
    }

    /**
     * Copies a JSON string array into one layout list: genre 0 head, 1 body, 2 tail, 4 footer, and
     * any other genre (3 in practice) company.
     */
    private void loadJsonArray(JSONArray jsonArray, int genre) throws JSONException {
        String[] stringArray = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            stringArray[i] = jsonArray.getString(i);
        }
        if (genre == 0) {
            headList.addAll(Arrays.asList(stringArray));
        } else if (genre == 1) {
            bodyList.addAll(Arrays.asList(stringArray));
        } else if (genre == 2) {
            tailList.addAll(Arrays.asList(stringArray));
        } else if (genre == 4) {
            footerList.addAll(Arrays.asList(stringArray));
        } else {
            companyList.addAll(Arrays.asList(stringArray));
        }
    }

    /**
     * True only for odd categories the user may not see: 1 and 3 need the amount permission (both
     * for types 5 and 0), 33 needs both, and even categories such as 2 are never masked.
     */
    private boolean shouldMask(int category /* 类别 */, int orderType) {
        boolean hasPermission = category > 0;
        if (hasPermission) {
            if ((category >>> 5) <= 0 && orderType != 5 && orderType != 0) {
                hasPermission = canViewAmount;
            } else {//检测查看成本和查看金额权限
                hasPermission = canViewAmount && canViewCost;
            }
        }
        return category % 2 == 1 && !hasPermission;
    }

    /**
     * Sends a prebuilt byte array unchanged and reports success or the error to the callback.
     */
    private boolean writeBytes(byte[] bytes) {
        try {
            OutputStream os = socket.getOutputStream();
            os.write(bytes);
            os.flush();
            if (callback != null) {
                callback.onPrintResult("", null);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
            if (callback != null) {
                if (ignored instanceof IOException) {
                    callback.onPrintResult("打印时发生错误,请重试", ignored);
                } else {
                    callback.onPrintResult("发生意料外错误", ignored);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Prepares the print layout: loads the permissions asynchronously and retries, asks the user
     * to enable Bluetooth, or reloads all five layout lists and sets the width flags.
     */
    public void printWithCheck(Context context, int orderType, int code, boolean erasure) {
        // The content lookup table is read from resources once and kept for later prints.
        if (StringUtils.isEmpty(contentList)) {
            contentList = new ArrayList<>();
            contentList.addAll(Arrays.asList(context.getResources().getStringArray(R.array.print_content)));
        }
        // Returns after registering the listener; the listener calls this method again once the
        // permissions arrive.
        if (canViewAmount == null || canViewCost == null) {
            PermissionManager permissionManager = new PermissionManager(context, "ordergoods");
            permissionManager.setPermissionListener(new PermissionManager.PermissionListener() {
                @Override
                public void onLoaded(Map<String, Boolean> map) {
                    canViewAmount = map.get("查看金额权限");
                    canViewCost = map.get("查看成本权限");
                    printWithCheck(context, orderType, code, erasure);
                }
            });
        } else if (!isBluetoothEnabled()) {
            // Bluetooth off: the enable request goes out and the layout is not loaded; the result
            // arrives in the activity under code.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(enableBtIntent, code);
        } else {
            headList.clear();
            bodyList.clear();
            tailList.clear();
            companyList.clear();
            footerList.clear();
            try {
                // The saved layout is keyed by order type and erasure flag; a missing or malformed
                // entry throws JSONException and falls back to the resource defaults.
                JSONObject object = new JSONObject(PrefsUtil.getString(PrefsUtil.getUserPrefs(context), "printJson" + orderType + erasure, ""));
                for (int i = 0; i < 5; i++) {
                    JSONArray jsonArray = object.getJSONArray("jsonArray" + i);
                    loadJsonArray(jsonArray, i);
                }
                // printNum, printType and erasure are required keys, while blankNum is optional
                // and keeps the previous value.
                printCopies = object.getInt("printNum");
                if (object.has("blankNum")) {
                    blankLines = object.getInt("blankNum");
                }
                printType = object.getInt("printType");
                this.erasure = object.getBoolean("erasure");
            } catch (JSONException ignored) {
                ignored.printStackTrace();
                String title = BlueToothPrinterSet.Companion.getPrintCodes().get(orderType);
                int id = context.getResources().getIdentifier(title + "_head_default", "array", context.getPackageName());
                if (id > 0) {
                    headList.addAll(Arrays.asList(context.getResources().getStringArray(id)));
                }
                id = context.getResources().getIdentifier(title + "_body_default", "array", context.getPackageName());
                if (id > 0) {
                    bodyList.addAll(Arrays.asList(context.getResources().getStringArray(id)));
                } else {
                    bodyList.addAll(Arrays.asList(context.getResources().getStringArray(R.array.body_default)));
                }

                // With erasure the last two default body columns are swapped for a single one.
                if (erasure) {
                    bodyList.remove(bodyList.size() - 1);
                    bodyList.remove(bodyList.size() - 1);
                    bodyList.add("");
                }

                id = context.getResources().getIdentifier(title + "_tail_default", "array", context.getPackageName());
                if (id > 0) {
                    tailList.addAll(Arrays.asList(context.getResources().getStringArray(id)));
                    companyList.addAll(Arrays.asList(context.getResources().getStringArray(R.array.company_default)));
                }
                printType = 0;
            }
            //是否有抬头
            hasHeader = companyList.contains("");
            // The header marker is removed so it is never printed as a company line.
            if (hasHeader) {
                //移除特殊标记
                companyList.remove("");
            }
            // Rows may wrap when there are more columns than fit: over 3 for printType 0, over 4
            // for 1, over 5 for 2, never for type 101.
            useSeparator = (orderType != 101) && (printType == 0 && bodyList.size() > 3 || printType == 1 && bodyList.size() > 4 || printType == 2 && bodyList.size() > 5);
            lineWidth = 32;
            if (printType == 1) {
                lineWidth = 48;
            } else if (printType == 2) {
                lineWidth = 68;
            }
        }
    }

    /**
     * Entry point for printing an order: waits for permissions, then either submits a cloud print,
     * sends message 101 to the printer thread, or opens BluetoothMain with the bundle left in
     * StringUtils.pendingBundle.
     */
    public void printOrder(Context context, Bundle bundle, boolean noConfirm, int requestCode, PrintCallback callback) {
        String address = PrefsUtil.getString(PrefsUtil.getUserPrefs(context), "default_print", "");
        boolean isBluetooth = PrefsUtil.getBoolean(PrefsUtil.getUserPrefs(context), "isBlueTooth");
        int orderType = bundle.getInt("ordertypeid", 1);
        // The first print after a login waits for the permissions that writeSection reads, so
        // that neither this printer nor BluetoothMain sends the print before them.
        if (canViewAmount == null || canViewCost == null) {
            new PermissionManager(context, "ordergoods").setPermissionListener(new PermissionManager.PermissionListener() {
                @Override
                public void onLoaded(Map<String, Boolean> map) {
                    setPermissions(AppUtil.isTrue(map.get("查看成本权限")), AppUtil.isTrue(map.get("查看金额权限")));
                    printOrder(context, bundle, noConfirm, requestCode, callback);
                }
            });
            return;
        }
        // 云打印
        if (address.startsWith("http") && !isBluetooth) {
            // The saved address is a format template; it is filled with order id, order type, the
            // print count setting and the login user id.
            int printID = AppUtil.toInt(bundle.get("orderid"));
            int printNum = PrefsUtil.getInt(PrefsUtil.getUserPrefs(context), "remotePrint" + orderType, 0);
            // Cloud print runs only for confirmed prints of saved orders (id above 0) other than
            // type 950; everything else gets the offer to use Bluetooth.
            if (!noConfirm && printID > 0 && orderType != 950) {
                // A print count of zero or below offers to switch to Bluetooth; otherwise
                // printLimit and reprint must both be set for the request to be sent.
                if (printNum <= 0) {
                    DialogUtils.showConfirmDialog(context, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(context, BluetoothMain.class);
                            StringUtils.pendingBundle = bundle;
                            ((BaseActivity) context).startActivityForResult(intent, requestCode);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!noConfirm) {
                                if (context instanceof BaseOrderAdd) {
                                    ((BaseOrderAdd) context).goBackToList();
                                }
                            }
                        }
                    }, false);
                } else if (!bundle.getBoolean("printLimit", false)) {
                    DialogUtils.showToast(context, "");
                } else if (bundle.getBoolean("reprint", false)) {
                    String str;
                    try {
                        str = String.format(Locale.CHINA, address,
                                printID, orderType, printNum, BaseApplication.getLoginUserId());
                    } catch (IllegalFormatException ignored) {
                        DialogUtils.showToast(context, "地址错误，请在打印设置重新设置地址!");
                        return;
                    }
                    // The cloud response reports success through isSuccess == 1; otherwise the
                    // Result text or the whole JSON goes to the callback.
                    PriceProviderFactory.createPriceProvider(context, 3).fetch(new ErrorListener() {
                        @Override
                        public void onDataLoaded(List<Map<String, String>> list, String[] strings, boolean empty) {
                        }

                        @Override
                        public void onRequestError(String s, Exception e) {
                            callback.onPrintResult(s, e);
                        }

                        @Override
                        public void onJsonLoaded(JSONObject object) {
                            try {
                                if (object.getInt("isSuccess") == 1) {
                                    callback.onPrintResult("打印任务已提交成功", null);
                                } else if (object.has("Result")) {
                                    callback.onPrintResult(object.getString("Result"), null);
                                } else {
                                    callback.onPrintResult(object.toString(), null);
                                }
                            } catch (JSONException e) {
                                callback.onPrintResult("", e);
                            }
                        }
                    }, str, true);
                } else {
                    DialogUtils.showToast(context, "你没有重复打印权限！");
                }
            } else {
                DialogUtils.showConfirmDialog(context, "此单据不支持云打印模式,是否使用蓝牙打印机进行打印", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, BluetoothMain.class);
                        StringUtils.pendingBundle = bundle;
                        ((BaseActivity) context).startActivityForResult(intent, requestCode);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!noConfirm) {
                            if (context instanceof BaseOrderAdd) {
                                ((BaseOrderAdd) context).goBackToList();
                            }
                        }
                    }
                }, false);
            }
        } else if (!address.isEmpty() && !address.startsWith("http") && isBluetooth) {
            // Device, callback and layout are all set before the message is posted, because the
            // printer thread reads them when it handles 101.
            setDeviceAddress(address);
            setCallback(callback);
            printWithCheck(context, orderType, requestCode, bundle.getBoolean("", false));
            if (isBluetoothEnabled()) {
                Message message = handler.obtainMessage();
                message.what = 101;
                message.setData(bundle);
                ((BaseActivity) context).showLoadingDialog();
                // The loading dialog is shown before posting; the callback is where it can be
                // dismissed.
                message.sendToTarget();
                if (!noConfirm) {
                    if (context instanceof BaseOrderAdd) {
                        ((BaseOrderAdd) context).goBackToList();
                    }
                }
            }
        } else {
            // No usable saved printer: the picker screen takes over, and the bundle travels
            // through a static field rather than the intent.
            Intent intent = new Intent(context, BluetoothMain.class);
            StringUtils.pendingBundle = bundle;
            ((BaseActivity) context).startActivityForResult(intent, requestCode);
        }
    }

    public void setCallback(PrintCallback callback) {
        this.callback = callback;
    }

    /**
     * Parameter order is cost first, then amount.
     */
    void setPermissions(Boolean canViewCost, Boolean canViewAmount) {
        this.canViewCost = canViewCost;
        this.canViewAmount = canViewAmount;
    }

    /**
     * The first settings row's IfAllow text, trimmed, becomes the header bytes in the current
     * charset.
     */
    public void setSettings(List<Map<String, String>> maps) {
        settings = maps;
        if (!StringUtils.isEmpty(maps)) {
            String loadHeaderStr = maps.get(0).get("IfAllow");
            try {
                headerBytes = loadHeaderStr.trim().getBytes(charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs every printer command on the printer thread so socket I/O never blocks the caller.
     */
    private class PrintHandler extends Handler {

        PrintHandler(Looper looper) {
            super(looper, new Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Bundle bundle;
                    // Commands: 1 pair, 3 start discovery, 4 stop discovery, 5 close the
                    // connection, 100 print msg.obj as text, 101 print the order in msg.getData().
                    switch (msg.what) {
                        case 1: { //pair设备
                            pairDevice();
                            break;
                        }
                        case 3: //开始扫描设备
                            if (isBluetoothEnabled() && !bluetoothAdapter.isDiscovering()) {
                                bluetoothAdapter.startDiscovery();
                            }
                            break;
                        case 4: //取消扫描设备
                            if (isBluetoothEnabled() && bluetoothAdapter.isDiscovering()) {
                                bluetoothAdapter.cancelDiscovery();
                            }
                            break;
                        case 5: //关闭打印机连接
                            if (isBluetoothEnabled() && socket != null) {
                                closeSocket();
                            }
                            break;
                        // Text printing requires a String in msg.obj and a selected device; it
                        // pairs and connects only when needed.
                        case 100: {
                            if (isBluetoothEnabled() && msg.obj instanceof String && device != null) {
                                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                                    pairDevice();
                                }
                                if (socket == null) {
                                    connect();
                                }
                                if (socket != null) {
                                    printText(msg.obj.toString());
                                }
                            }
                            break;
                        }
                        // Order printing loads the bundle first so totals exist before the receipt
                        // is built.
                        case 101: {
                            if (isBluetoothEnabled()) {
                                bundle = msg.getData();
                                loadBundle(bundle);
                                if (device != null) {
                                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                                        pairDevice();
                                    }
                                    // An existing socket is probed with a line ending and reopened
                                    // if the write fails.
                                    if (socket == null) {
                                        connect();
                                    } else {
                                        // 检测连接是否可用,失败时重新连接
                                        flushLine();
                                    }
                                    if (socket != null) {
                                        boolean isSuccess = true;
                                        if (bundle.containsKey("print")) {
                                            isSuccess = writeBytes(printBundle.getByteArray("print"));
                                        } else {
                                            // Each copy is built and sent separately; isSuccess
                                            // stays true only if every copy succeeded.
                                            for (int i = 0; i < printCopies; i++) {
                                                isSuccess &= printReceipt();
                                            }
                                        }
                                        // A final success with an empty message follows all
                                        // copies, while each failed copy has already reported its
                                        // own error.
                                        if (isSuccess && callback != null) {
                                            callback.onPrintResult("", null);
                                        }
                                    }
                                } else if (callback != null) {
                                    callback.onPrintResult("没有找到目标打印机", new PrinterNotFoundException());
                                }
                            }
                            break;
                        }
                        // Unknown command codes are reported to the callback as an error.
                        default: {
                            if (callback != null) {
                                callback.onPrintResult("未识别的指令", new IllegalArgumentException());
                            }
                        }
                    }
                    // Returning false lets Handler's own handleMessage run as well.
                    return false;
                }
            });
        }
    }

    /**
     * Passed to the callback when message 101 arrives with no device selected.
     */
    public static class PrinterNotFoundException extends Exception {
    }
}
