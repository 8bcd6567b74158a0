package app.order3;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.fensatra.t1fy.activity.BaseApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

/**
 * Builds the server addresses and bodies of requests; the string helpers come from StringUtils.
 * A numbered call posts its arguments to PostData.api, a named call gets GetData.api, both with
 * the device, the login code and the account set in UID.
 */
public class CommonData extends StringUtils {

    /** {url}/{api}?UID=...&Call={code}, where a numbered call posts. */
    public static String formatKey(String api, Object code) {
        return concat(BaseApplication.getUrl(), "/", api, "?UID=", uidParam(), "&Call=", code);
    }

    /**
     * The address of a named call, with args[1..] as its JSON Param. "checkadd" goes to the address
     * it checks, args[1].
     */
    public static String joinArgs(Object... args) {
        String base = "checkadd".equals(args[0]) ? "http://" + args[1] : BaseApplication.getUrl();
        return concat(base, "/GetData.api?UID=", uidParam(), "&Call=", args[0],
                "&Param=", Uri.encode(joinParams(args)));
    }

    /** The body of a call: args[1..] as a JSON array of text, dates as DATE_FORMAT, null as "". */
    public static String joinParams(Object... args) {
        JSONArray params = new JSONArray();
        for (int i = 1; i < args.length; i++) {
            params.put(args[i] instanceof Date ? DATE_FORMAT.format((Date) args[i]) : nullToEmpty(args[i]));
        }
        return params.toString();
    }

    /** A bill Bundle as JSON text, for the debug log. */
    public static String bundleToJson(Context context, Object postData) {
        JSONObject json = new JSONObject();
        Bundle bundle = (Bundle) postData;
        for (String key : bundle.keySet()) {
            try {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (org.json.JSONException ignored) {
            }
        }
        return json.toString();
    }

    private static String uidParam() {
        return concat(BaseApplication.getUid(), "X", BaseApplication.getPtCode(), "/", BaseApplication.getZtName());
    }
}
