/*
 * Abstract list adapter that holds a mutable list of items and leaves the row layout and binding
 * to subclasses through getLayoutResId and bindView. getView inflates each row once and caches
 * every descendant with an id in a ViewHolder stored as the view's tag, so bindView can find views
 * by id without searching the tree. Items can be added, replaced, removed, sorted by a map key
 * with MapKeyComparator, or merged at the head with prependUnique, which uses indexOfItem and the
 * optional uniqueKey to find overlap. Display settings are read once from per-user preferences in
 * the constructor, and each list-changing method notifies the list after it makes a change.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.order3.MapKeyComparator;
import app.order3.StringUtils;

import com.fensatra.t1fy.activity.BaseApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class SortableListAdapter<T> extends BaseAdapter {
    private List<T> items;
    protected final Context context;
    private String sortKey;

    private String[] columnTitles;
    private boolean sortAscending = false;
    private boolean showAll = false;
    private boolean unique = false;
    private boolean showStock;
    private boolean showValid;
    private String uniqueKey;
    private int columnCount;
    private int selectedPosition = -1;

    public SortableListAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        // The preferences file name joins the zt name and the user name, so each pair keeps its
        // own settings. Stock shows by default; the isshowvail setting is off by default.
        SharedPreferences sp = context.getSharedPreferences(
                StringUtils.join(new String[]{BaseApplication.getZtName(), BaseApplication.getUserName()}),
                Context.MODE_PRIVATE);
        showStock = sp.getBoolean("showstock", true);
        showValid = sp.getBoolean("isshowvail", false);
    }

    /**
     * With a uniqueKey and a Map item, items match when their values under that key are equal. For
     * example, with key "id", {id=7, qty=1} matches an existing {id=7, qty=5}. Otherwise
     * List.indexOf uses equals. Returns -1 when there is no match.
     */
    private int indexOfItem(T item) {
        int index;
        if (uniqueKey != null && item instanceof Map) {
            int i = 0;
            boolean found = false;
            for (Map m : (List<Map>) items) {
                if (m.get(uniqueKey).equals(((Map)item).get(uniqueKey))) {
                    found = true;
                    break;
                }
                i++;
            }
            return found ? i : -1;
        } else {
            index = items.indexOf(item);
        }
        return index;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        // Returns null for any position outside 0 to count - 1, without throwing.
        return position < 0 || position >= getCount() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(getLayoutResId(), parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindView(holder, position);

        return convertView;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUniqueKey(String key) {
        uniqueKey = key;
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isShowAll() {
        return showAll;
    }

    /**
     * Returns false and leaves the list unchanged when index is at or past the end.
     */
    public boolean removeItem(int index) {
        boolean b = index < getCount();
        if (b) {
            items.remove(index);
            notifyDataSetChanged();
        }
        return b;
    }

    public T removeItemAt(int index) {
        T t = null;
        if (index < getCount()) {
            t = items.remove(index);
            notifyDataSetChanged();
        }
        return t;
    }

    public String[] getColumnTitles() {
        return columnTitles;
    }

    protected boolean isShowValid() {
        return showValid;
    }

    protected boolean isShowStock() {
        return showStock;
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * The direction flips before sorting. Because it starts as false, the first call sorts
     * ascending by sortKey and the next descending. sortKey should be set first.
     */
    public void toggleSort() {
        sortAscending = !sortAscending;
        MapKeyComparator comparator = new MapKeyComparator();
        comparator.setKey(sortKey);
        if (sortAscending) {
            Collections.sort(items, comparator);
        } else {
            Comparator<T> descComparator = Collections.reverseOrder(comparator);
            Collections.sort(items, descComparator);
        }
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int i) {
        selectedPosition = i;
    }

    public abstract int getLayoutResId();

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * The template must sit in a LinearLayout, because its layout params are cast to that type.
     * The new view copies gravity, horizontal padding and margins, size and weight, and has no id.
     */
    public TextView addColumn(ViewGroup parent, TextView template) {
        TextView tv = new TextView(context);

        tv.setGravity(template.getGravity());
        tv.setPadding(template.getPaddingLeft(), 0, template.getPaddingRight(), 0);

        LinearLayout.LayoutParams tLayoutParams = (LinearLayout.LayoutParams) template.getLayoutParams();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tLayoutParams.width, tLayoutParams.height);
        lp.weight = tLayoutParams.weight;
        lp.gravity = tLayoutParams.gravity;
        lp.leftMargin = tLayoutParams.leftMargin;
        lp.rightMargin = tLayoutParams.rightMargin;

        parent.addView(tv, lp);

        return tv;
    }

    // 在现有数据中查找新列表首尾元素的位置，移除前面重叠的旧数据后把新列表插到最前，返回被移除的数据
    public List<T> prependUnique(List<T> list) {
        // The scan moves inward from both ends: head/itemIndex track the first new element already
        // present, and listIndex the last one. For example, items [A,B,C,D] and list [X,B,C] give
        // listIndex 2 and head 1, so A, B and C are removed and returned, and the result is
        // [X,B,C,D].
        int itemIndex = -1;
        int listIndex = -1;
        int n = 0;
        int head = 0, tail = list.size() - 1;
        // Stops once both ends have a match or every element has been tried. An empty list skips
        // the scan and removes nothing.
        while ((itemIndex < 0 || listIndex < 0) && n < list.size()) {
            if (itemIndex < 0) {
                itemIndex = indexOfItem(list.get(n));
                head = n;
            }
            if (listIndex < 0) {
                T t = list.get(tail - n);
                listIndex = indexOfItem(t);
            }
            n++;
        }
        List<T> removedList = new ArrayList<>();
        if (listIndex >= 0) {
            int from = listIndex + 1;
            // When the new list's first element is already present, at most the first 20 existing
            // items are dropped, whatever listIndex is.
            if (head == 0) {
                from = getCount() > 20 ? 20 : getCount();
            }
            Iterator<T> i = items.iterator();
            while (i.hasNext() && from > 0) {
                removedList.add(i.next());
                i.remove();
                from--;
            }
        }
        items.addAll(0, list);
        notifyDataSetChanged();
        return removedList;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public abstract void bindView(ViewHolder holder, int position);

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void addAll(Collection<T> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
        notifyDataSetChanged();
    }

    public void setColumnTitles(String[] columnTitles) {
        this.columnTitles = columnTitles;
    }

    /**
     * In unique mode, a duplicate by indexOfItem is rejected with false and a new item goes to the
     * front. Otherwise the item is appended and the result is always true.
     */
    public boolean add(T t) {
        boolean b = true;
        if (unique) {
            if (indexOfItem(t) >= 0) {
                b = false;
            } else {
                items.add(0, t);
                notifyDataSetChanged();
            }
        } else {
            items.add(t);
            notifyDataSetChanged();
        }
        return b;
    }

    public boolean replaceAt(T t, int index) {
        boolean b;
        // The assignment records whether index is below count, and the item is replaced only then.
        if (b = index < getCount()) {
            items.set(index, t);
            notifyDataSetChanged();
        }
        return b;
    }

    public final class ViewHolder {
        private View root;
        private SparseArray<View> views;

        public ViewHolder(View root) {
            views = new SparseArray<>();
            this.root = root;
            cacheViews(root);
        }

        /**
         * Walks the tree depth-first, caching every view with a positive id. A later view with the
         * same id replaces an earlier one.
         */
        private void cacheViews(View view) {
            if (view.getId() > 0) {
                views.put(view.getId(), view);
            }
            if (view instanceof ViewGroup) {
                cacheChildViews((ViewGroup)view);
            }
        }

        private void cacheChildViews(ViewGroup parent) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View childView = parent.getChildAt(i);
                cacheViews(childView);
            }
        }

        /**
         * Re-scans the tree so views added after construction are picked up if they have ids.
         */
        public void refresh() {
            cacheViews(root);
        }

        public SparseArray<View> getViews() {
            return views;
        }

        /**
         * The cast is unchecked, so asking for the wrong type fails with a ClassCastException
         * where the result is assigned. An unknown id returns null.
         */
        public <V extends View> V findView(int id) {
            return (V) views.get(id);
        }
    }
}
