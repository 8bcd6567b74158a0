/*
 * Adds to a support-library Fragment a set of BigDecimal arithmetic helpers that take the left
 * operand as an explicit `$receiver`, factories for WatchedProperty instances, a name lookup over
 * them, a lazily filled cache of view lookups, and a DataRequest chosen when the fragment
 * attaches. Every property factory hands the same `observables` map to the new WatchedProperty,
 * and `findObservable` searches that map by property name. `dataCapture` is filled in `onAttach`,
 * so `getDataCapture` only succeeds after attachment. The view cache is emptied in
 * `onDestroyView`, so lookups never outlive the view hierarchy they came from.
 */
package app.order2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import app.order.DataResult;
import app.order.WatchedProperty;
import app.order3.AppUtil;
import app.order3.PriceProviderFactory;
import com.fensatra.t1fy.activity.BaseActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.Delegates;
import kotlin.reflect.KProperty;
import pricing.DataRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BigDecimalFragment extends Fragment {
    /**
     * Parses `other` with AppUtil.toBigDecimal and divides to exactly 8 decimal places, rounding
     * half up, e.g. 1 / "3" gives 0.33333333 and 2 / "3" gives 0.66666667. A divisor that parses
     * to zero makes BigDecimal.divide throw ArithmeticException.
     */
    public final BigDecimal divideBy(BigDecimal $receiver, String other){
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal bigDecimal = $receiver.divide(AppUtil.toBigDecimal(other), 8, RoundingMode.HALF_UP);
        Intrinsics.checkExpressionValueIsNotNull(bigDecimal, "this.divide(Misc.parse(o… 8, RoundingMode.HALF_UP)");
        return bigDecimal;
    }

    /**
     * Plain BigDecimal sum with no rounding; the result's scale is the larger of the two operands'
     * scales.
     */
    public final BigDecimal add2(BigDecimal $receiver, BigDecimal other) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal bigDecimal = $receiver.add(other);
        Intrinsics.checkExpressionValueIsNotNull(bigDecimal, "this.add(other)");
        return bigDecimal;
    }

    /**
     * Same as add2, but the right operand is first parsed from a String by AppUtil.toBigDecimal.
     */
    public final BigDecimal addParsed(BigDecimal $receiver, String other) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal bigDecimal = $receiver.add(AppUtil.toBigDecimal(other));
        Intrinsics.checkExpressionValueIsNotNull(bigDecimal, "this.add(Misc.parse(other))");
        return bigDecimal;
    }

    public final BigDecimal subtract2(BigDecimal $receiver, BigDecimal other) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal bigDecimal = $receiver.subtract(other);
        Intrinsics.checkExpressionValueIsNotNull(bigDecimal, "this.subtract(other)");
        return bigDecimal;
    }

    /**
     * Wraps the int in a BigDecimal and uses compareTo, which ignores scale, so 2.00 against 2
     * returns 0, not a difference.
     */
    public final int compareTo2(BigDecimal $receiver, int other) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        return $receiver.compareTo(new BigDecimal(other));
    }

    /**
     * Keyed by KProperty and kept in insertion order; it is shared with every WatchedProperty
     * built below, and findObservable scans it in that order.
     */
    private final LinkedHashMap<KProperty<?>, WatchedProperty<?>> observables = new LinkedHashMap<>();

    /**
     * Builds a property that runs `get` as its transform and calls `onChange` on change; the
     * Delegates receiver is only null-checked and not otherwise used.
     */
    public final <T> WatchedProperty<T> observable(Delegates $receiver, T initial, Function1<? super T, ? extends T> get, Function2<? super T, ? super T, Unit> onChange) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(get, "get");
        Intrinsics.checkParameterIsNotNull(onChange, "onChange");
        WatchedProperty<T> observableProperty = new WatchedProperty<>(observables, initial);
        observableProperty.setTransform(get);
        observableProperty.addChangeListener(onChange);
        return observableProperty;
    }

    /**
     * Like `observable`, but also registers `before` as a judge that receives the old and new
     * values and returns a Boolean.
     */
    public final <T> WatchedProperty<T> observableWithBefore(Delegates $receiver, T initial, Function1<? super T, ? extends T> get, Function2<? super T, ? super T, Boolean> before, Function2<? super T, ? super T, Unit> onChange) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(get, "get");
        Intrinsics.checkParameterIsNotNull(before, "before");
        Intrinsics.checkParameterIsNotNull(onChange, "onChange");
        WatchedProperty<T> observableProperty = new WatchedProperty<>(observables, initial);
        observableProperty.setTransform(get);
        observableProperty.addJudge(before);
        observableProperty.addChangeListener(onChange);
        return observableProperty;
    }

    /**
     * Builds a property with a change listener only, with no transform and no judge.
     */
    public final <T> WatchedProperty<T> observableNotify(Delegates $receiver, T initial, Function2<? super T, ? super T, Unit> onChange) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(onChange, "onChange");
        WatchedProperty<T> observableProperty = new WatchedProperty<>(observables, initial);
        observableProperty.addChangeListener(onChange);
        return observableProperty;
    }

    /**
     * Judge plus change listener, with no transform; the counterpart of observableWithBefore
     * without `get`.
     */
    public final <T> WatchedProperty<T> observableWithCheck(Delegates $receiver, T initial,
                                                               Function2<? super T, ? super T, Boolean> before, Function2<? super T,
            ? super T, Unit> onChange) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(before, "before");
        Intrinsics.checkParameterIsNotNull(onChange, "onChange");
        WatchedProperty<T> observableProperty = new WatchedProperty<>(observables, initial);
        observableProperty.addJudge(before);
        observableProperty.addChangeListener(onChange);
        return observableProperty;

    }

    /**
     * Linear scan over the observables entries, stopping at the first key whose
     * KProperty.getName() equals `name`; `initial` is not used in the lookup.
     */
    public final <T> WatchedProperty<T> findObservable(T initial, String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Iterator iterator = this.observables.entrySet().iterator();
        Object element;
        Object found;
        do {
            // Running off the end leaves `found` null, so an unknown name yields null rather than
            // an exception.
            if (!iterator.hasNext()) {
                found = null;
                break;
            }
            found = element = iterator.next();
            // 属性名比较
        } while (!Intrinsics.areEqual(name, ((KProperty) ((Map.Entry) element).getKey()).getName()));
        Map.Entry entry = (Map.Entry) found;
        // A null entry (no match) becomes a null result; otherwise the stored WatchedProperty is
        // returned unchecked against T.
        WatchedProperty value = entry != null ? (WatchedProperty) entry.getValue() : null;
        return value instanceof WatchedProperty ? value : null;
    }

    /**
     * Same as multiplyParsed, but accepts any Object for AppUtil.toBigDecimal to parse.
     */
    public final BigDecimal multiplyParsedObject(BigDecimal $receiver, Object other){
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal bigDecimal = $receiver.multiply(AppUtil.toBigDecimal(other));
        Intrinsics.checkExpressionValueIsNotNull(bigDecimal, "this.multiply(Misc.parse(other))");
        return bigDecimal;
    }

    public final BigDecimal multiplyParsed(BigDecimal $receiver, String other) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal bigDecimal = $receiver.multiply(AppUtil.toBigDecimal(other));
        Intrinsics.checkExpressionValueIsNotNull(bigDecimal, "this.multiply(Misc.parse(other))");
        return bigDecimal;
    }

    public final BigDecimal multiply2(BigDecimal $receiver, BigDecimal other) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(other, "other");
        BigDecimal bigDecimal = $receiver.multiply(other);
        Intrinsics.checkExpressionValueIsNotNull(bigDecimal, "this.multiply(other)");
        return bigDecimal;
    }

    /**
     * Set in onAttach; read through getDataCapture, which throws while it is still null.
     */
    public DataRequest<DataResult> dataCapture;


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        /**
         * 初始化DataCaptorProvider
         */
        if (activity instanceof BaseActivity && ((BaseActivity) activity).getRequest() != null) {
            DataRequest<DataResult> capture = ((BaseActivity) activity).getRequest();
            Intrinsics.checkExpressionValueIsNotNull(capture, "context.capture");
            dataCapture = capture;
        } else {
            // Any other host, or a BaseActivity with no request, gets a fresh provider from
            // PriceProviderFactory with the ACTIVITY_NET type.
            DataRequest<DataResult> capture = PriceProviderFactory.createPriceProvider(getActivity(),
                    PriceProviderFactory.ACTIVITY_NET);
            Intrinsics.checkExpressionValueIsNotNull(capture, "DataCaptureFactory.getIn…tureFactory.ACTIVITY_NET)");
            dataCapture = capture;
        }

    }

    /** The view, as the subclasses ask for it once it exists. */
    public final View requireView() {
        // Returns getView() unchanged, so it is null before onCreateView has returned a view and
        // after the view is destroyed.
        return getView();
    }

    public final Bundle requireArguments() {
        // Returns getArguments() unchanged, which is null if no arguments Bundle was set.
        return getArguments();
    }

    /**
     * Throws UninitializedPropertyAccessException when called before onAttach has assigned
     * dataCapture.
     */
    public final DataRequest<DataResult> getDataCapture() {
        DataRequest<DataResult> capture = this.dataCapture;
        if (capture == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dataCapture");
        }
        return capture;
    }

    public final void setDataCapture(DataRequest<DataResult> value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.dataCapture = value;
    }

    /**
     * 缓存findViewById的结果,避免重复查找同一个资源。
     */
    // 界面View的缓存
    private HashMap viewCache;

    /**
     * Looks up the id in the cache first, and only on a miss searches the current root view and
     * stores the result.
     */
    public View findCachedView(int viewId) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = (View) viewCache.get(new Integer(viewId));
        if (view != null) {
            return view;
        }
        // Without a view there is nothing to search; nothing is cached, so a later call after the
        // view exists still finds it.
        View rootView = getView();
        if (rootView == null) {
            return null;
        }
        View found = rootView.findViewById(viewId);
        // A null from findViewById is stored too, but a cached null reads back as a miss, so that
        // id is searched again on the next call.
        viewCache.put(new Integer(viewId), found);
        return found;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops cached views along with the destroyed hierarchy so a recreated view is never
        // served stale references.
        clearViewCache();
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

}
