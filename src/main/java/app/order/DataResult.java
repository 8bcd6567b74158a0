/*
 * Wraps one raw server reply and, once parse is called, turns it into a JSONObject plus a table:
 * column names come from the D_Fields array and rows from D_Data, each row a map from column name
 * to cell string. The constructor only stores the text and the flag. Until parse runs, json is the
 * shared empty object and headers and rows are empty, so callers must call parse before reading
 * them. A reply succeeds when success or isSuccess is 1. Otherwise, unless original is set, error
 * is filled from the reply. equals and hashCode look only at raw and original.
 */
package app.order;

import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.valromex.HttpDataCapture;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import unnamed.JsonHelper;

public final class DataResult {
	/**
	 * Holds the shared empty values and the fallback supplier used while parsing.
	 */
	public static final Companion companion = new Companion((DefaultConstructorMarker) null);
	/**
	 * These three are shared by every instance, so a change to one of them would show in all
	 * results that still point at it.
	 */
	private static final JSONObject emptyObject = new JSONObject();
	private static final JSONArray emptyArray = new JSONArray();
	private static final Function0<JSONArray> emptyArraySupplier = (Function0) EmptyArraySupplier.INSTANCE;
	@Nullable
	private String error;
	@NotNull
	private JSONObject json;
	@NotNull
	private String[] headers;
	private final List<Map<String, String>> rows;
	@NotNull
	private final String raw;
	/**
	 * May be set by the caller, and also by parse when a successful reply makes it call the
	 * D_Fields fallback.
	 */
	private boolean original;

	/**
	 * Stores the text without parsing it; in debug builds the raw reply is logged at once.
	 */
	public DataResult(@NotNull String string, boolean original) {
		Intrinsics.checkParameterIsNotNull(string, "string");
		this.raw = string;
		this.original = original;
		this.headers = new String[0];
		this.rows = (List) (new ArrayList());
		this.json = companion.getEmptyObject();
		if (HttpDataCapture.DEBUG) {
			Log.d(HttpDataCapture.companion.getLogFile(), this.raw);
		}
	}

	// Default-argument constructor: bit 2 of the mask leaves original at false
	public DataResult(String string, boolean original, int mask, DefaultConstructorMarker marker) {
		this(string, (mask & 2) != 0 ? false : original);
	}

	@Nullable
	public final String getError() {
		return this.error;
	}

	/**
	 * Parsed state, headers, rows and error play no part, so two results built from the same text
	 * and flag are equal even after only one has been parsed.
	 */
	public final boolean equals(@Nullable Object other) {
		if (this != other) {
			if (!(other instanceof DataResult)) {
				return false;
			}

			DataResult that = (DataResult) other;
			if (!Intrinsics.areEqual((Object) this.raw, (Object) that.raw) || this.original != that.original) {
				return false;
			}
		}

		return true;
	}

	/**
	 * For example, raw "ab" has hashCode 3105, so the result is 3105 * 31 = 96255, plus 1 when
	 * original is true.
	 */
	public final int hashCode() {
		String text = this.raw;
		int result = (text != null ? text.hashCode() : 0) * 31;
		int flag = this.original ? 1 : 0;
		if (flag != 0) {
			flag = 1;
		}

		return result + flag;
	}

	@NotNull
	public final List<Map<String, String>> getRows() {
		return this.rows;
	}

	@NotNull
	public final JSONObject getJson() {
		return this.json;
	}

	@NotNull
	public final String getRaw() {
		return this.raw;
	}

	public final boolean isOriginal() {
		return this.original;
	}

	/** A reply without rows, handed on whole: see getContent. */
	public final boolean isPlainText() {
		return this.original;
	}

	@NotNull
	public final JSONObject getContent() {
		return this.json;
	}

	/** The column names that go with the rows. */
	@NotNull
	public final String[] getExtra() {
		return this.headers;
	}

	public final void setError(@Nullable String text) {
		this.error = text;
	}

	public final void setJson(@NotNull JSONObject json) {
		Intrinsics.checkParameterIsNotNull(json, "<set-?>");
		this.json = json;
	}

	public final void setOriginal(boolean bb) {
		this.original = bb;
	}

	public final void setHeaders(@NotNull String[] str) {
		Intrinsics.checkParameterIsNotNull(str, "<set-?>");
		this.headers = str;
	}

	@NotNull
	public final String[] getHeaders() {
		return this.headers;
	}

	@NotNull
	public final String toString() {
		return "DataResult(string=" + this.raw + ", original=" + this.original + ")";
	}

	public static final class Companion {
		private Companion() {
		}

		@NotNull
		public final JSONObject getEmptyObject() {
			return emptyObject;
		}

		@NotNull
		public final JSONArray getEmptyArray() {
			return emptyArray;
		}

		@NotNull
		public final Function0<JSONArray> getEmptyArraySupplier() {
			return emptyArraySupplier;
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}

	@NotNull
	public final DataResult parse() throws JSONException {
		try {
			this.json = new JSONObject(this.raw);
			if (JsonHelper.optInt(this.json, "success") == 1 || JsonHelper.optInt(this.json, "isSuccess") == 1) {
				// If this fallback is called because D_Fields is absent, it marks the result
				// original and gives an empty array, so no headers are set.
				JSONArray fields = (JSONArray) JsonHelper.optArray(this.json, "D_Fields", (Function0) ((Function0) (() -> {
					this.setOriginal(true);
					return emptyArray;
				})));
				if (fields.length() > 0) {
					// Each D_Fields entry is itself an array whose first element is the column
					// name, and a missing one becomes "". For example, [["id"],["name"]] gives
					// {"id","name"}.
					String[] names = new String[fields.length()];
					int last = names.length - 1;
					if (0 <= last) {
						int index = 0;

						while (true) {
							String name = JsonHelper.optString(JsonHelper.optArray(fields, index, emptyArraySupplier), 0, (Function0)
									EmptyStringSupplier.INSTANCE);
							names[index] = name;
							if (index == last) {
								break;
							}
							++index;
						}
					}

					this.headers = names;
				}

				// Cell i of every D_Data row is stored under headers[i]. For example, row
				// ["7","pen"] with the headers above becomes {id=7, name=pen}. Rows are appended
				// to the existing list.
				JSONArray data = JsonHelper.optArray(this.json, "D_Data",emptyArraySupplier);
				if (data.length() > 0) {
					Iterator rowIterator = ((Iterable) (new IntRange(0, JsonHelper.lengthOf(data)))).iterator();

					while (rowIterator.hasNext()) {
						int rowIndex = ((IntIterator) rowIterator).nextInt();
						JSONArray rowArray = JsonHelper.optArray(data, rowIndex, emptyArraySupplier);
						// A HashMap, so when two columns share a name the later cell wins.
						HashMap row = new HashMap();
						Iterator cellIterator = ((Iterable) (new IntRange(0, JsonHelper.lengthOf(rowArray)))).iterator();

						while (cellIterator.hasNext()) {
							int cellIndex = ((IntIterator) cellIterator).nextInt();
							row.put(this.headers[cellIndex], JsonHelper.optString(rowArray, cellIndex, (Function0)EmptyValueSupplier.INSTANCE));
						}

						this.rows.add(row);
					}
				}

				if (HttpDataCapture.DEBUG) {
					Log.d(HttpDataCapture.companion.getLogFile(), Arrays.deepToString((Object[]) this.headers));
					Iterator rowsIterator = this.rows.iterator();

					while (rowsIterator.hasNext()) {
						Map rowMap = (Map) rowsIterator.next();
						Log.d(HttpDataCapture.companion.getLogFile(), rowMap.toString());
					}

					if (this.original) {
						Log.d(HttpDataCapture.companion.getLogFile(), this.json.toString());
					}
				}
			} else if (!this.original) {
				// The message is tried first from Result, then from a second key, and last the
				// whole JSON text, so error is never left null on this path.
				this.error = JsonHelper.optString(this.json, "Result", (Function0) ((Function0) (() -> JsonHelper.optString(this.getJson(),
						"错误", (Function0) ((Function0) (() -> {
					String jsonText = this.getJson().toString();
					Intrinsics.checkExpressionValueIsNotNull((Object) jsonText, "json.toString()");
					return jsonText;
				}))))));
				if (HttpDataCapture.DEBUG) {
					Log.w(HttpDataCapture.companion.getLogFile(), this.error);
				}
			} else if (HttpDataCapture.DEBUG) {
				Log.d(HttpDataCapture.companion.getLogFile(), this.raw);
			}
		} catch (JSONException e) {
			this.error = "数据解析失败";
			if (HttpDataCapture.DEBUG) {
				Log.w(HttpDataCapture.companion.getLogFile(), this.error, e);
			}
			throw e;
		}
		return this;
	}
}
