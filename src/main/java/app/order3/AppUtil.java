/*
 * Static helpers for an Android sales and stock app: truthiness and number parsing, amount
 * formatting with a chosen scale, order-detail totals, device identifier derivation, AES and MD5
 * helpers, chart renderer presets, error logging and an in-app update flow. The update path starts
 * in checkAppVersion, which asks the user and then fetches a download URL over SOAP on a worker
 * thread. It passes that URL to downloadAndInstall, which downloads the package, checks its signer
 * against the installed app and opens the installer. Number formatting runs through formatDecimal
 * and trimTrailingZeros, and toBigDecimal turns unparsable input into zero. Shared static state
 * includes the lazily filled activity map, the table-name deque, a reused format buffer and the
 * last download percentage.
 */
package app.order3;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fensatra.t1fy.activity.Audit_list;
import com.fensatra.t1fy.activity.BaseActivity;
import com.fensatra.t1fy.activity.Bussiness_Doc_Search;
import com.fensatra.t1fy.activity.Customer_Manage;
import com.fensatra.t1fy.activity.Daily_Report;
import com.fensatra.t1fy.activity.GoodsManage;
import com.fensatra.t1fy.activity.MainActivity;
import com.fensatra.t1fy.activity.MemberShipSearch;
import com.fensatra.t1fy.activity.MembersBirthday;
import com.fensatra.t1fy.activity.MyService;
import com.fensatra.t1fy.activity.NegativeStore;
import com.fensatra.t1fy.activity.NowStockSearch;
import com.fensatra.t1fy.activity.Orders_Search;
import com.fensatra.t1fy.activity.OutTimePay;
import com.fensatra.t1fy.activity.OutTimeRece;
import com.fensatra.t1fy.activity.Purchase_List;
import com.fensatra.t1fy.activity.Ranking;
import com.fensatra.t1fy.activity.Report;
import com.fensatra.t1fy.activity.SalesDetailSearch;
import com.fensatra.t1fy.activity.ShelfLife;
import com.fensatra.t1fy.activity.Stock_down;
import com.fensatra.t1fy.activity.Stock_up;
import com.fensatra.t1fy.activity.Warnning;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class AppUtil {

	/**
	 * 是否为Boolean真值，或者1,true,是
	 */
	public static boolean isTrue(Object obj) {
		// A Boolean returns its own value. Anything else is true when toInt gives 1, when its text
		// equals "true" ignoring case, or when it equals the literal 是. So "1", Integer 1 and
		// "TRUE" are true. "1.0" is false because it fails the integer pattern and toInt yields 0.
		// null becomes the text "null" and is false.
		return obj instanceof Boolean ? (boolean) obj : (1 == toInt(obj) || "true".equals(String
				.valueOf(obj).toLowerCase())) || "是".equals(obj);
	}

	/**
	 * 按默认精度格式化数值，不隐藏小数点后的0
	 */
	public static String formatAmount(Object obj) {
		// Uses StringUtils.AMOUNT_SCALE and keeps trailing zeros, so a whole number such as "5"
		// comes back as "5.00".
		return formatDecimal(obj, StringUtils.AMOUNT_SCALE, false);
	}
	
	/**
	 * 指定精度
	 * 
	 * @param obj
	 *            转换对象
	 * @param scale
	 *            精度
	 */
	public static String formatAmount(Object obj, int scale) {
		// Same as above with a scale chosen by the caller; see formatDecimal for how scale affects
		// short fractions.
		return formatDecimal(obj, scale, false);
	}

	/** The name most callers use for formatAmount. */
	public static String formatString(Object obj) {
		return formatAmount(obj);
	}

	/**
	 * Delegates to formatAmount(obj, scale) and behaves the same way.
	 */
	public static String formatString(Object obj, int scale) {
		return formatAmount(obj, scale);
	}
	
	/**
	 * Lazily filled cache that maps a label or short code to the Activity class that opens it. It
	 * is a plain HashMap, so iteration does not follow insertion order.
	 */
	private static final Map<String, Class<? extends Activity>> activityMap = new HashMap<String, Class<? extends Activity>>();

	public static Map<String, Class<? extends Activity>> getActivityMap() {
		// Fills the map on the first call only. Later calls return the same instance, including
		// any entries callers have added to it.
		if (activityMap.size() > 0)
			return activityMap;
		activityMap.put("超期应付款", OutTimePay.class);
		activityMap.put("超期应收款", OutTimeRece.class);
		activityMap.put("商品保质期报警", ShelfLife.class);
		activityMap.put("库存上限报警", Stock_up.class);
		activityMap.put("库存下限报警", Stock_down.class);
		activityMap.put("过生日会员查询", MembersBirthday.class);
		activityMap.put("负库存报警", NegativeStore.class);
		activityMap.put("进货订单", Purchase_List.class);
		// Both order labels map to Purchase_List, so the class alone does not show which label was
		// chosen.
		activityMap.put("销售订单", Purchase_List.class);
		activityMap.put("sh", Audit_list.class);
		activityMap.put("yj", Warnning.class);
		activityMap.put("ph", Ranking.class);
		activityMap.put("bb", Report.class);
		activityMap.put("kh", Customer_Manage.class);
		activityMap.put("sp", GoodsManage.class);
		activityMap.put("dd", Orders_Search.class);
		activityMap.put("rb", Daily_Report.class);
		activityMap.put("yw", Bussiness_Doc_Search.class);
		activityMap.put("kc", NowStockSearch.class);
		activityMap.put("xs", SalesDetailSearch.class);
		activityMap.put("vip", MemberShipSearch.class);
		return activityMap;
	}

	/**
	 * Asks the user whether to update. Confirming starts a worker thread that requests
	 * GetAppDownUrl for the given version and, on success, calls downloadAndInstall on the UI
	 * thread. Declining stops MyService with the isexit extra, clears PermissionManager's cache
	 * and finishes the activity with RESULT_OK. context must be an Activity, because results are
	 * posted with runOnUiThread and the exit path casts it.
	 */
	public static void checkAppVersion(final Context context, final String version) {
		DialogUtils.showConfirmDialog(context, "当前应用版本和服务器不匹配，是否更新？",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only BaseActivity subclasses have the loading indicator, so other
						// contexts skip it; each dismissLoading call below uses the same check.
						if (context instanceof BaseActivity) {
							((BaseActivity) context).showLoadingDialog();
						}
						// The SOAP call blocks, so it runs off the UI thread, and every UI change
						// below is posted back through runOnUiThread.
						new Thread() {
							@Override
							public void run() {
								super.run();
								final SoapObject getUrl = new SoapObject("http://tempuri.org/",
										"GetAppDownUrl");
								getUrl.addProperty("appVer", version);
								SoapSerializationEnvelope enve = new SoapSerializationEnvelope(100);
								enve.bodyOut = getUrl;
								enve.setOutputSoapObject(getUrl);
								enve.dotNet = true;
								// The endpoint comes from the "feedbackurl" preference and falls
								// back to the built-in default when that preference is unset.
								HttpTransportSE hp = new HttpTransportSE(PreferenceManager.getDefaultSharedPreferences(context)
										.getString("feedbackurl", "http://feedback.example/FeedBack.asmx"));
								try {
									hp.call("http://tempuri.org/GetAppDownUrl", enve);
								} catch (Exception e1) {
									// A failed call is only logged, and execution continues to the
									// result check below.
									e1.printStackTrace();
								}
								final SoapObject request = (SoapObject) enve.bodyIn;

								// The lookup counts as failed when there is no response body or
								// its first property is empty; otherwise the URL is read from
								// property 0.
								if (request == null || StringUtils.isEmpty(request.getProperty(0))
										|| context == null) {
									// With no context there is nothing to show, so the thread just
									// ends.
									if (context == null)
										return;
									((Activity) context).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (context instanceof BaseActivity) {
												((BaseActivity) context).dismissLoading();
											}
											DialogUtils.showAlertDialog(context, "获取下载地址失败", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Only MainActivity shuts down after the failure
													// alert; on any other screen the dialog simply
													// closes.
													if(context instanceof MainActivity) {
														Intent service = new Intent(context, MyService.class);
														service.putExtra("isexit", true);
														context.stopService(service);
														PermissionManager.clearCache();
														Intent intent = new Intent();
														((Activity) context).setResult(Activity.RESULT_OK, intent);
														((Activity) context).finish();
													}
												}
											});
										}
									});
									return;
								}

								final String url = request.getProperty(0).toString();
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(context instanceof BaseActivity) {
											((BaseActivity) context).dismissLoading();
										}
										downloadAndInstall(context, url);
									}
								});
							}
						}.start();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining runs the same shutdown sequence as a failed lookup, but for
						// any Activity rather than only MainActivity.
						Intent service = new Intent(context, MyService.class);
						service.putExtra("isexit", true);
						context.stopService(service);
						PermissionManager.clearCache();
						Intent intent = new Intent();
						((Activity) context).setResult(Activity.RESULT_OK, intent);
						((Activity) context).finish();
					}
				});
	}
	
	/**
	 * Preset for a bare chart. It hides labels, legend, axes and the Y grid, sets a white
	 * background and margins, turns on clicks and panning, sets a selectable buffer of 20 and a
	 * start angle of 180.
	 */
	public static void styleChartPlain(XYMultipleSeriesRenderer chartRenderer) {
		chartRenderer.setShowLabels(false);
		chartRenderer.setShowLegend(false);
		chartRenderer.setBackgroundColor(Color.WHITE);
		chartRenderer.setApplyBackgroundColor(true);
		chartRenderer.setMarginsColor(Color.WHITE);
		chartRenderer.setClickEnabled(true);
		chartRenderer.setDisplayValues(false);
		chartRenderer.setPanEnabled(true, true);
		chartRenderer.setZoomEnabled(true, true);
		chartRenderer.setSelectableBuffer(20);
		chartRenderer.setStartAngle(180.0F);
		chartRenderer.setShowGridY(false);
		chartRenderer.setZoomButtonsVisible(false);
		chartRenderer.setShowAxes(false);
		chartRenderer.setZoomEnabled(false);
	}

	/**
	 * Accepts only whole 11-digit strings. One form is 13x or 18x with any third digit, 145 or
	 * 147, 15 with any third digit except 4, or 176 to 178, each followed by eight digits. The
	 * other form is 1700, 1705 or 1709 followed by seven digits. So "13812345678" passes, while
	 * "15412345678", strings with spaces and a + prefix fail; null is false.
	 */
	public static boolean isMobilePhone(String tel) {
		if (tel == null)
			return false;
		String regex = "^(13\\d|14[57]|15[^4,\\D]|17[678]|18\\d)\\d{8}|170[059]\\d{7}";
		return Pattern.compile(regex).matcher(tel).matches();
	}

	/**
	 * Encrypts with a 128-bit AES key that KeyGenerator draws from a SHA1PRNG generator seeded
	 * with pwd. decryptAes repeats the same derivation, so the two round-trip only when both
	 * derive identical key bytes from pwd. Any exception is printed and returns null instead of
	 * being thrown.
	 */
	public static byte[] encryptAes(byte[] content, byte[] pwd) {
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			SecureRandom secureRandom;
			// On API 17 and above the generator is requested from the "Crypto" provider by name;
			// older releases use the default provider.
			if (Build.VERSION.SDK_INT >= 17) {
				secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");
			} else {
				secureRandom = SecureRandom.getInstance("SHA1PRNG");
			}
			// The seed is set before keyGen.init draws from the generator, so pwd feeds into the
			// key derivation.
			secureRandom.setSeed(pwd);
			keyGen.init(128, secureRandom);
			byte[] raw = keyGen.generateKey().getEncoded();
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			// The plain "AES" transformation leaves mode and padding to the provider default;
			// decryptAes uses the same string.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] byteAesString = cipher.doFinal(content);
			return byteAesString;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a new LinkedHashMap on each call, so iteration keeps this listed order and a caller
	 * can change its copy without affecting others. Each value is the audit code paired with a
	 * document label.
	 */
	public static Map<String, String> getAuditTypeMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("进货订单", "audit1");
		map.put("销售订单", "audit2");
		map.put("进货单", "audit3");
		map.put("销售单", "audit6");
		map.put("销售退货单", "audit7");
		map.put("销售换货单", "audit8");
		map.put("同价调拨单", "audit9");
		map.put("收款单", "audit11");
		map.put("盘点采集单", "audit21");
		return map;
	}

	/**
	 * Preset for a labelled chart. It shows black tick marks, X grid and labels, asks for zero
	 * automatic X labels and eight right-aligned Y labels, turns zoom off on both axes and turns
	 * panning on.
	 */
	public static void styleChartBold(XYMultipleSeriesRenderer r) {
		r.setShowLabels(true);
		r.setShowLegend(false);
		r.setBackgroundColor(Color.WHITE);
		r.setApplyBackgroundColor(true);
		r.setMarginsColor(Color.WHITE);
		r.setClickEnabled(true);
		r.setDisplayValues(false);

		r.setXRoundedLabels(false);
		r.setZoomEnabled(false, false);
		r.setShowTickMarks(true);
		r.setShowGridX(true);
		r.setXLabels(0);
		r.setYLabels(8);
		r.setYLabelsAlign(Paint.Align.RIGHT);
		r.setYLabelsColor(0, Color.BLACK);
		r.setGridColor(Color.BLACK);
		r.setXLabelsColor(Color.BLACK);

		r.setPanEnabled(true);
		r.setShowLabels(true);
	}

	/**
	 * With matches(), one alternative must cover the whole string. The first allows a leading
	 * minus and digit groups joined by single dots, but no exponent. The second allows a leading
	 * dot and an optional exponent, but no minus. So "-12.5", ".5" and "1e3" pass, while "-1e3"
	 * and "1,000" fail.
	 */
	private static final Pattern numberPattern = Pattern
			.compile("^-?((\\d+)(\\.{0,1})){1,}|((\\.{0,1})(\\d+)){1,}([E|e]{1}[+-]?\\d+)?");

	/**
	 * null is false. Other objects are tested by their String.valueOf text, so a Double that
	 * prints as "1.0E10" passes through the exponent alternative.
	 */
	public static boolean isNumeric(Object obj) {
		return obj != null && numberPattern.matcher(String.valueOf(obj)).matches();
	}

	/**
	 * Used to skip identifiers made only of zeros; an empty string also returns true.
	 */
	private static boolean isAllZeros(String string) {
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) != '0')
				return false;
		}
		return true;
	}

	/**
	 * A Number is truncated by intValue, so 2.9 gives 2. Other values are parsed only when they
	 * match intPattern; anything else, including null and the text "2.9", gives 0.
	 */
	public static int toInt(Object obj) {
		if (obj instanceof Number)
			return ((Number) obj).intValue();
		return isInteger(obj) ? Integer.parseInt(obj.toString()) : 0;
	}

	/**
	 * An optional minus followed by one to ten digits, matched against the whole string.
	 */
	public static final Pattern intPattern = Pattern.compile("^-?[0-9]{1,10}");

	/**
	 * Finds the interface whose name or display name is wlan0 and formats its hardware address as
	 * lower-case two-digit hex pairs joined by hyphens; bytes 0x0A and 0xFF give "0a-ff". Returns
	 * null when no such interface exists, when it has no address, or when listing the interfaces
	 * throws.
	 */
	private static String getWifiMacAddress() {
		String macSerial = null;
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				final NetworkInterface iF = interfaces.nextElement();

				final String name = iF.getName();
				// The wifi network interface is currently named "wlan0"
				if (!"wlan0".equals(name) && !"wlan0".equals(iF.getDisplayName())) {
					continue;
				}

				final byte[] addr = iF.getHardwareAddress();
				if (addr == null) {
					// This interface may exist but have no address.
					return null;
				}

				final StringBuilder buf = new StringBuilder();
				for (byte b : addr) {
					int bInt = b;
					// Bytes are signed, so negative values are shifted into 0..255; -1 becomes 255
					// and prints as "ff".
					if (bInt < 0) {
						bInt = b + 256;
					}
					// Pads a single hex digit so every byte takes two characters; 10 becomes "0a".
					if (bInt < 16) {
						buf.append('0');
					}
					buf.append(Integer.toHexString(bInt));
					buf.append('-');
				}
				// Drops the trailing hyphen that the loop leaves.
				buf.deleteCharAt(buf.length() - 1);

				macSerial = buf.toString();

				break; // Only look at one interface.
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return macSerial;
	}

	private static boolean isInteger(Object obj) {
		return obj != null && intPattern.matcher(String.valueOf(obj)).matches();
	}

	/**
	 * Maps 0 and 5 to 2, and every other value to 1.
	 */
	public static int classifyCode(int paramType) {
		return 5 == paramType || 0 == paramType ? 2 : 1;
	}

	/**
	 * 获取唯一设备标识，优先返回与本地保存标识一致的值
	 */
	public static String getDeviceUid(Context context) {

		// Candidates are tried in this order: subscriber id (held in iMei), device id (held in
		// iMsi), then the MAC. The first one whose MD5 equals the stored "Uid" preference wins. If
		// none matches, the result is the MD5 of the first candidate that is non-empty and not all
		// zeros; if every candidate fails, the result is null. The value is only returned and is
		// not written back to preferences.
		String uidLocal = PreferenceManager.getDefaultSharedPreferences(context).getString(
				"Uid", "");
		TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The MAC counts as unavailable when it is empty or equals the fixed 02:00:00:00:00:00
		// value, and the wlan0 scan is used instead. That scan joins bytes with hyphens, so its
		// MD5 differs from the MD5 of a colon-separated string.
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		// 获取mac地址：
		String mac = wm.getConnectionInfo().getMacAddress();
		// 取不到时从网络接口读取
		if (StringUtils.isEmpty((Object) mac) || "02:00:00:00:00:00".equals(mac))
			mac = getWifiMacAddress();
		// 获取IMSI号
		String iMei = telephonyManager.getSubscriberId();
		// 获取IMEI号
		String iMsi = telephonyManager.getDeviceId();
		// 依次与本地保存的标识校验
		String localUid = verifyMd5(iMei, uidLocal);
		if (TextUtils.isEmpty(localUid)) {
			localUid = verifyMd5(iMsi, uidLocal);
			if (TextUtils.isEmpty(localUid)) {
				localUid = verifyMd5(mac, uidLocal);
				if (TextUtils.isEmpty(localUid)) {
					// A new identifier uses the same candidate order as the matching step and
					// skips values made only of zeros.
					if (!TextUtils.isEmpty(iMei) && !isAllZeros(iMei))
						localUid = md5(iMei);
					else if (!TextUtils.isEmpty(iMsi) && !isAllZeros(iMsi))
						localUid = md5(iMsi);
					else if (!TextUtils.isEmpty(mac) && !isAllZeros(mac))
						localUid = md5(mac);
				}
			}
		}
		return localUid;
	}

	/**
	 * 按默认精度格式化数值<br>
	 * 
	 * @param obj
	 *            传入的对象.
	 * @param hideZero
	 *            是否隐藏无效的0
	 * @return 标准金额格式字符串
	 */
	public static String formatDecimal(Object obj, boolean hideZero) {
		// Two-argument form of formatDecimal that uses StringUtils.AMOUNT_SCALE.
		return formatDecimal(obj, StringUtils.AMOUNT_SCALE, hideZero);
	}

	/**
	 * One buffer shared by every formatDecimal call. It is cleared before each use, and its
	 * content is copied out with toString before it is reused.
	 */
	private static final StringBuilder formatBuffer = new StringBuilder();

	/**
	 * Empty input gives "0", or "0.00" when zeros are kept, whatever the scale. A BigDecimal is
	 * rounded half-up to scale. Other numeric text is first normalised: the exponent is expanded,
	 * a leading dot is padded and a trailing dot is dropped. It is then padded, trimmed or rounded
	 * depending on how many fraction digits it has.
	 */
	public static String formatDecimal(Object obj, int scale, boolean hideZero) {
		String returnStr;
		if (StringUtils.isEmpty(obj)) {
			returnStr = hideZero ? "0" : "0.00";
		} else {
			if (obj instanceof BigDecimal) {
				BigDecimal bigDecimal = (BigDecimal) obj;
				bigDecimal = bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
				returnStr = trimTrailingZeros(bigDecimal.toString(), hideZero);
			} else if (isNumeric(obj)) {
				// 科学计数法先转换为普通写法
				if (String.valueOf(obj).toLowerCase().contains("e")) {
					// "1e3" becomes BigDecimal 1E+3, and toPlainString gives "1000". That text
					// takes the no-point branch and returns "1000.00".
					obj = toBigDecimal(obj).toPlainString();
				}
				int point = obj.toString().indexOf('.');
				String str = obj.toString();
				// 以小数点开头时在前面补0
				if (point == 0) {
					formatBuffer.delete(0, formatBuffer.length());
					// ".5" becomes "0.5", and the point moves to index 1.
					formatBuffer.append('0').append(obj);
					str = formatBuffer.toString();
					point = str.indexOf('.');
				}
				// 小数点在最后一位时去掉小数点
				if (point == str.length() - 1) {
					// "7." becomes "7" and point becomes -1, so the next branch appends ".00".
					str = str.substring(0, str.length() - 1);
					point = str.indexOf('.');
				}
				// With no fraction, "12" gives "12.00", or "12" when hideZero is set.
				if (point == -1) {
					formatBuffer.delete(0, formatBuffer.length());
					formatBuffer.append(str);
					if (!hideZero)
						formatBuffer.append(".00");
					returnStr = formatBuffer.toString();
				} else if (str.length() - point < 3 && scale > 1) {
					// One fraction digit with a scale above 1 is padded to two places unless
					// hideZero is set: "1.5" gives "1.50". With hideZero the loop does not run and
					// "1.5" is returned unchanged.
					formatBuffer.delete(0, formatBuffer.length());
					formatBuffer.append(str);
					for (int i = 0; !hideZero && i < point + 3 - str.length(); i++) {
						formatBuffer.append('0');
					}
					returnStr = formatBuffer.toString();
				} else if (str.length() - point - 1 <= scale) {
					// 精度兼容
					returnStr = trimTrailingZeros(str, hideZero);
				} else {
					// 精度处理
					BigDecimal bigDecimal = toBigDecimal(str);

					// More fraction digits than scale are rounded half-up and trailing zeros
					// stripped: "1.23456" at scale 2 becomes 1.23. "100.0001" becomes 1E+2, which
					// toPlainString prints as "100", and that text then gains ".00". A fraction
					// that fits within scale skips this step and is only trimmed, so "2.000" at
					// scale 3 gives "2.00".
					bigDecimal = bigDecimal.scale() > scale ? bigDecimal.setScale(scale,
							BigDecimal.ROUND_HALF_UP).stripTrailingZeros() : bigDecimal;
					returnStr = trimTrailingZeros(bigDecimal.toPlainString(), hideZero);
				}
			} else {
				// Text that is not empty and not numeric, such as "abc", gives an empty string
				// rather than zero.
				returnStr = "";
			}
		}
		return returnStr;
	}

	/**
	 * Removes trailing zeros after the point, and the point itself when nothing is left after it.
	 * It never cuts into the first two fraction digits unless hideZero is set. The loop stops at
	 * the point index plus 2 when zeros are kept, or minus 1 when they are hidden. So "2.500"
	 * gives "2.50" or "2.5", and "3.000" gives "3.00" or "3". It does not pad, so "2.5" stays
	 * "2.5". Text with no point gets ".00" appended unless hideZero is set.
	 */
	private static String trimTrailingZeros(String numStr, boolean hideZero) {
		int decimalPointIndex = numStr.indexOf(".");
		int end = numStr.length() - 1;
		if (decimalPointIndex != -1) {
			decimalPointIndex = hideZero ? decimalPointIndex - 1 : decimalPointIndex + 2;
			char current = numStr.charAt(end);
			while ((current == '0' || current == '.') && end > decimalPointIndex) {
				current = numStr.charAt(--end);
			}
			numStr = numStr.substring(0, end + 1);
		} else {
			if (!hideZero)
				numStr += ".00";
		}
		return numStr;
	}

	/**
	 * @param obj
	 *            待转换对象
	 * @return 返回该对象的 BigDecimal 对象。
	 */
	public static BigDecimal toBigDecimal(Object obj) {
		// A BigDecimal is returned as it is. Anything else is parsed from its String.valueOf text,
		// and any parse failure, including null (text "null"), gives zero.
		BigDecimal decimal;
		if (obj instanceof BigDecimal) {
			decimal = (BigDecimal) obj;
		} else {
			try {
				decimal = new BigDecimal(String.valueOf(obj));
			} catch (Exception e) {
				decimal = BigDecimal.ZERO;
			}
		}
		return decimal;
	}

	public static BigDecimal toBigDecimal(Object obj, int newScale) {
		// Rounds half-up after conversion: "2.345" at scale 2 gives 2.35, and unparsable text
		// gives 0.00.
		return toBigDecimal(obj).setScale(newScale, RoundingMode.HALF_UP);
	}

	/** The name the Kotlin callers use for toBigDecimal(Object). */
	public static BigDecimal parse(Object obj) {
		return toBigDecimal(obj);
	}

	/**
	 * Shared deque returned by getTableNames; access inside that method is synchronized on it.
	 */
	final static Deque<String> tableNames = new ArrayDeque<String>();

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static Deque<String> getTableNames() {
		// The deque is cleared first, so the emptiness check always passes and every call rebuilds
		// the full list in this fixed order. Callers get the shared instance itself, so a later
		// call resets whatever an earlier caller did to it.
		synchronized (tableNames) {
			tableNames.clear();
			if (AppUtil.tableNames.isEmpty()) {
				tableNames.add("ZTlist");
				tableNames.add("UserList");
				tableNames.add("UserPower");
				tableNames.add("UserModule");
				tableNames.add("products");
				tableNames.add("ProdAddition");
				tableNames.add("Units");
				tableNames.add("UnitAddress");
				tableNames.add("Employees");
				tableNames.add("Departments");
				tableNames.add("StorHouses");
				tableNames.add("SystemInformation");
				tableNames.add("SystemDecimal");
				tableNames.add("PirceFieldMap");
				tableNames.add("StorHouseAuthorize");
				tableNames.add("UnitAuthorize");
				tableNames.add("DepartmentAuthorize");
				tableNames.add("ProductAuthorize");
				tableNames.add("CashBankAuthorize");
				tableNames.add("RecAccounts");
				tableNames.add("PayAccounts");
				tableNames.add("VipCards");
				tableNames.add("VIPCardProdJF");
				tableNames.add("VIPCardProddis");
				tableNames.add("TJSalesAdv");
				tableNames.add("TJSalesAdvList");
				tableNames.add("TJSalesAdvUnits");
				tableNames.add("TJStorHouse");
				tableNames.add("SetPriceSystem");
				tableNames.add("ProductStorePrice");
				tableNames.add("UnitPricelogInfo");
				tableNames.add("StorPricelogInfo");
				tableNames.add("StorageInfo");
				tableNames.add("QuotePriceLogInfo");
				tableNames.add("ProductBarCode");
				tableNames.add("companyinfo");
			}
			return tableNames;
		}
	}

	/**
	 * 汇总单据数据
	 * 
	 * @param detailData
	 *            单据明细
	 * @return Map of number,totaldismoney,incTaxmoney,gifts,totalmoney,yanhuonum,goodscount,cosmoney,ishave
	 */
	public static Map<String, BigDecimal> summarizeOrders(List<Map<String, String>> detailData) {
		// A row is counted when its ListID converts to zero or more. A missing or non-integer
		// ListID gives 0, so that row is counted too. Missing or unparsable amounts become zero
		// through toBigDecimal. An empty list gives all-zero totals and ishave -1.
		Map<String, BigDecimal> result = new HashMap<String, BigDecimal>();
		BigDecimal prodCounts = BigDecimal.ZERO;
		BigDecimal totalMoney = BigDecimal.ZERO;
		BigDecimal totalIncludingTax = BigDecimal.ZERO;
		BigDecimal gifts = BigDecimal.ZERO;
		BigDecimal totalDisMoney = BigDecimal.ZERO;
		BigDecimal yanhuo = BigDecimal.ZERO;
		BigDecimal skuNum = BigDecimal.ZERO;
		BigDecimal costMoney = BigDecimal.ZERO;
		boolean ishave = false;
		for (Map<String, String> map : detailData) {
			if (toInt(map.get("ListID")) >= 0) {
				// A gift row adds discounted unit price times quantity to gifts only. It stays out
				// of the money, tax and cost totals but still counts toward quantity, inspected
				// quantity and row count.
				if (isTrue(map.get("赠品"))) {
					gifts = gifts.add(toBigDecimal(map.get("折后单价")).multiply(
							toBigDecimal(map.get("数量"))));
				} else {
					totalDisMoney = totalDisMoney.add(toBigDecimal(map.get("折后金额")));
					totalMoney = totalMoney.add(toBigDecimal(map.get("金额")));
					// The tax-inclusive amount is the discounted amount × (1 + rate/100), with
					// rate/100 rounded half-up to StringUtils.TAX_SCALE places. A row of 200 at
					// rate 13 adds 200 × 1.13 = 226 when TAX_SCALE is at least 2.
					BigDecimal tax = toBigDecimal(map.get("折后金额"))
							.multiply(toBigDecimal(map.get("税率")).divide(StringUtils.HUNDRED,
									StringUtils.TAX_SCALE, RoundingMode.HALF_UP).add(BigDecimal.ONE));
					totalIncludingTax = totalIncludingTax.add(tax);
					costMoney = costMoney.add(toBigDecimal(map.get("成本金额")));
				}
				prodCounts = prodCounts.add(toBigDecimal(map.get("数量")));
				yanhuo = yanhuo.add(toBigDecimal(map.get("验货数量")));
				// goodscount counts rows, not distinct products, so a product listed twice counts
				// twice.
				skuNum = skuNum.add(BigDecimal.ONE);
				ishave = true;
			}
		}

		result.put("number", prodCounts);
		result.put("totaldismoney", totalDisMoney);
		result.put("incTaxmoney", totalIncludingTax);
		result.put("gifts", gifts);
		result.put("totalmoney", totalMoney);
		result.put("yanhuonum", yanhuo);
		result.put("goodscount", skuNum);
		result.put("cosmoney", costMoney);
		// ishave is 1 when at least one row passed the ListID filter and -1 otherwise; it is
		// stored in the same BigDecimal map as the totals.
		if (ishave)
			result.put("ishave", BigDecimal.ONE);
		else
			result.put("ishave", BigDecimal.valueOf(-1));
		return result;

	}

	/**
	 * The last percentage posted to a progress dialog. It is static, so it carries over between
	 * downloads and is read by the UI-thread runnables.
	 */
	static int lastProgress = 0;

	/**
	 * Shows a horizontal progress dialog, then on a worker thread downloads url fully into memory
	 * and writes it to app.apk in the app's external files directory. hasSameSignature then checks
	 * that the file has this app's package name and signers, and an ACTION_VIEW install intent
	 * opens it. An IOException shows the failure alert, which shuts down MainActivity when
	 * confirmed. The finally block dismisses the dialog in every outcome. context must be an
	 * Activity.
	 */
	public static void downloadAndInstall(final Context context, final String url) {
		if (context == null) {
			return;
		}
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("正在下载更新");
		progressDialog.show();
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					final File tmpFile = new File(context.getExternalFilesDir(""), "app.apk");

					int currentLength = 0;
					URL myFileUrl = new URL(url);
					URLConnection conn = myFileUrl.openConnection();
					// The connection must open within 8 seconds, and each read may wait up to 180
					// seconds.
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(180000);
					conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
					conn.setRequestProperty("connection", "Keep-Alive");
					conn.setRequestProperty("Charsert", "UTF-8");
					conn.setRequestProperty("Accept-Language","zh-CN,zh;q=0.8,ja;q=0.6,en;q=0.4,zh-TW;q=0.2");
					int totalLength = conn.getContentLength();
					InputStream is = conn.getInputStream();
					byte[] buffer = new byte[1024];
					int len = 0;
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					while ((len = is.read(buffer)) > 0) {
						currentLength += len;
						byteArrayOutputStream.write(buffer, 0, len);
						// The long multiply keeps currentLength*100 from overflowing an int on
						// large files; 512 of 2048 bytes gives 25. The UI is only updated when the
						// whole-number percentage changes.
						if ((int) (currentLength * 100L / totalLength) != lastProgress) {
							lastProgress = (int) (currentLength * 100L / totalLength);
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.setProgress(lastProgress);
								}
							});
						}
					}
					byteArrayOutputStream.close();
					is.close();
					byte[] out = byteArrayOutputStream.toByteArray();

					// The whole download is held in memory and written in one call after the
					// stream ends.
					FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
					fileOutputStream.write(out);
					fileOutputStream.flush();
					fileOutputStream.close();

					if (tmpFile.exists()) {
						// A package that fails the check is deleted and reported through the same
						// IOException path as a network failure.
						if (!hasSameSignature(context, tmpFile)) {
							tmpFile.delete();
							throw new IOException("APK package or signature does not match the installed app");
						}
						// Opening the file again means an unreadable file also reaches the
						// IOException handler before the installer starts.
						FileInputStream fis = new FileInputStream(tmpFile);
						fis.close();
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(tmpFile),
										"application/vnd.android.package-archive");
								context.startActivity(intent);
							}
						});
					}

				} catch (IOException e) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogUtils.showAlertDialog(context, "下载失败", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(context instanceof MainActivity) {
										Intent service = new Intent(context, MyService.class);
										service.putExtra("isexit", true);
										context.stopService(service);
										PermissionManager.clearCache();
										Intent intent = new Intent();
										((Activity) context).setResult(Activity.RESULT_OK, intent);
										((Activity) context).finish();
									}
								}
							});
						}
					});
					e.printStackTrace();
				}finally {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Reads the archive's package info with its signatures. Returns false when the archive cannot
	 * be parsed, has no signatures, or names another package. Otherwise the installed app's
	 * signatures and the archive's are compared as sets, so order and duplicates do not matter. An
	 * installed app with no signatures, or a missing package, gives false.
	 */
	private static boolean hasSameSignature(Context context, File apk) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && installed.signatures.length > 0
					&& new HashSet<Signature>(Arrays.asList(installed.signatures))
							.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * If destFile exists and cannot be deleted, returns without copying and without an error.
	 * Otherwise copies src into destFile in 256-byte chunks while holding a tryLock on the output
	 * channel, and releases the lock before flush and close. Any Throwable, checked or not, is
	 * rethrown unchanged through sneakyThrow.
	 */
	public static void copyFile(File src, File destFile) throws IOException {
		try {
			if (destFile.exists() && !destFile.delete()) {
				return;
			}
			byte[] buff = new byte[256];
			InputStream fi = new FileInputStream(src);
			FileOutputStream fo = new FileOutputStream(destFile);
			FileLock fileLock = fo.getChannel().tryLock();
			int len;
			while (true) {
				len = fi.read(buff);
				if (len == -1) {
					break;
				}
				fo.write(buff, 0, len);
			}
			fileLock.release();
			fo.flush();
			fo.close();
			fi.close();
		} catch (Throwable throwable) {
			// sneakyThrow never returns; the throw keyword only tells the compiler that this path
			// ends here.
			throw sneakyThrow(throwable);
		}
	}

	// 不声明受检异常而原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original Throwable is thrown as it is.
		// Meanwhile the compiler infers an unchecked T at the call site and needs no throws
		// clause.
		throw (T) thrown;
	}

	/**
	 * 将异常信息追加写入日志文件
	 */
	public static void writeErrorLog(File errorLogFile, Throwable throwable) {
		// Builds the entry in memory and appends it to errorLogFile. The entry is a timestamp
		// line, then " cause " followed by the message and localized message, then one line per
		// stack frame whose class name does not contain "java.", so frames from packages such as
		// java.lang are dropped. Only the throwable's own frames are written, not its causes. The
		// PrintStream and the direct baos writes share one buffer, so text appears in call order.
		// Write failures are only printed.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			PrintStream p = new PrintStream(baos);
			p.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
			p.append("\n");
			baos.write(" cause ".getBytes());
			if (throwable.getMessage() != null) {
				baos.write(throwable.getMessage().getBytes());
			}
			baos.write(" ".getBytes());
			if (throwable.getLocalizedMessage() != null) {
				baos.write(throwable.getLocalizedMessage().getBytes());
			}
			p.append("\n");
			StackTraceElement[] stackTraceElements = throwable.getStackTrace();
			for (StackTraceElement stackTraceElement : stackTraceElements) {
				if (!stackTraceElement.getClassName().contains("java.")) {
					p.append(stackTraceElement.toString());
					p.append('\n');
				}
			}
			byte[] bs = baos.toByteArray();

			FileOutputStream errorLogOutputStream = new FileOutputStream(errorLogFile, true);
			errorLogOutputStream.write(bs);
			errorLogOutputStream.flush();
			errorLogOutputStream.close();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Preset that shows value labels, enables panning and zoom on both axes, uses one label on
	 * each axis, centres X labels and tilts them -30 degrees, draws a black grid and labels, and
	 * hides tick marks. At least one series renderer must already be added, because the last line
	 * reads index 0 and turns off its bounding points.
	 */
	public static void styleChartCentered(XYMultipleSeriesRenderer r) {
		r.setShowLegend(false);
		r.setBackgroundColor(Color.WHITE);
		r.setApplyBackgroundColor(true);
		r.setMarginsColor(Color.WHITE);

		r.setClickEnabled(true);
		r.setDisplayValues(true);
		r.setPanEnabled(true, true);
		r.setZoomEnabled(true, true);

		r.setYLabelsAlign(Paint.Align.RIGHT);
		r.setShowTickMarks(false);
		r.setShowGridX(true);
		r.setXLabels(1);
		r.setYLabels(1);
		r.setYLabelsColor(0, Color.BLACK);
		r.setGridColor(Color.BLACK);
		r.setXLabelsAlign(Paint.Align.CENTER);
		r.setYLabelsAlign(Paint.Align.RIGHT);
		r.setXLabelsAngle(-30.0F);
		r.setXLabelsColor(Color.BLACK);

		r.getSeriesRendererAt(0).setDisplayBoundingPoints(false);
	}

	/**
	 * Uses a limit of 14 significant digits.
	 */
	public static <T extends Comparable<T>> boolean exceedsPrecision(T field) {
		return exceedsPrecision(field, 14);
	}

	/**
	 * Formats the value with the default amount scale first, so rounding happens before digits are
	 * counted. With a scale of 2, 123456789012.345 becomes 123456789012.35, which has 14 digits
	 * and passes; one more integer digit makes 15 and exceeds. Non-numeric values format to an
	 * empty result, which toBigDecimal turns into zero, so they never exceed.
	 */
	public static <T extends Comparable<T>> boolean exceedsPrecision(T field, int precision) {
		return AppUtil.toBigDecimal(AppUtil.formatAmount(field)).precision() > precision;
	}

	/**
	 * Returns true only for values strictly above 1,000,000,000, judged by their toString text.
	 * Exactly 1e9, null and non-numeric text (parsed as zero) return false. The toast appears only
	 * when isShowMsg is set.
	 */
	public static <T extends Comparable<T>> boolean exceedsLimit(T field, Context context, boolean isShowMsg) {
		try {
			if (field != null && AppUtil.toBigDecimal(field.toString()).doubleValue() > 1.0E9) {
				if (isShowMsg) {
					DialogUtils.showToast(context, "数值超过系统允许最大值");
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reverses encryptAes by running the same key derivation in DECRYPT_MODE. Any exception is
	 * printed and returns null.
	 */
	public static byte[] decryptAes(byte[] content, byte[] pwd) {
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			SecureRandom secureRandom;
			if (Build.VERSION.SDK_INT >= 17) {
				secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");
			} else {
				secureRandom = SecureRandom.getInstance("SHA1PRNG");
			}
			secureRandom.setSeed(pwd);
			keyGen.init(128, secureRandom);
			byte[] raw = keyGen.generateKey().getEncoded();
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] byteDecryptString = cipher.doFinal(content);
			return byteDecryptString;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 对字符串进行MD5编码
	 */
	public static String md5(String string) {
		// Hashes the string's bytes in the platform default charset and returns 32 lower-case hex
		// characters, padding bytes below 0x10 with a leading 0. If MD5 is unavailable the result
		// is an empty string.
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(string.getBytes());
			byte[] bytes = messageDigest.digest();
			StringBuilder sb = new StringBuilder();
			for (byte aByte : bytes) {
				int i = aByte & 0xFF;
				if (i < 0x10) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(i));
			}
			return sb.toString();
		} catch (NoSuchElementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns the hash of value only when it equals src, the stored identifier. Empty or all-zero
	 * values and mismatches give null, which getDeviceUid treats as no match.
	 */
	private static String verifyMd5(String value, String src) {
		if (StringUtils.isEmpty((Object) value) || isAllZeros(value))
			return null;
		String v = AppUtil.md5(value);
		return v.equals(src) ? v : null;
	}
}
