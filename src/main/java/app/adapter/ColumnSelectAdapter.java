/*
 * Keeps an ordered list of report column entries, each a map with a "title" and a numeric "type",
 * and shows it in a RecyclerView. The "type" string drives both the view type and the behaviour.
 * Rows of type 5 get a button that opens a section picker, rows of type 4 get a delete button, and
 * type 1 rows are the ones isRemovable rejects. openSection loads the candidate titles of one
 * section from array resources and shows a multi-choice dialog. On confirm it replaces that
 * section's entries in place, right after the section's header entry from sourceList.
 * setReportName and setSourceList must be called before any section is opened.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.StringUtils;
import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BlueToothPrinterSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表列适配器
 */

public class ColumnSelectAdapter extends RecyclerView.Adapter {
    /**
     * Entries in display order; getSelected hands out this same list, and add, removeAt and
     * moveItem all edit it directly.
     */
    private final List<Map<String, String>> selected;
    /**
     * Section header entries. An entry's index here is the section number that openSection
     * switches on, and confirmed picks are inserted after the entry in selected that equals it.
     */
    private List<Map<String, String>> sourceList;
    /**
     * When true, the body section gets one extra fixed title appended after the resource titles.
     */
    private boolean showCheckColumn = false;
    private int selectedCount = 0;
    private Context context;
    /**
     * Titles of the section opened last; kept in a field because the dialog callback reads it
     * after openSection has returned.
     */
    private String[] titles;
    /**
     * Set true when a multi-choice dialog is confirmed and cleared by setReportName; read by
     * isChanged.
     */
    private boolean changed = false;

    /**
     * Positions 0, 1 and 2 read the arrays named reportName plus "_head", "_body" or "_tail",
     * position 3 reads the company array, and position 4 asks for free text instead. Any other
     * position shows a dialog with no titles.
     */
    private void openSection(final int position) {
        String reportName = this.reportName;
        int id = 0;
        // Returns true only for titles containing none of the listed substrings. It is handed to
        // filterStrings with the head and tail arrays, which requires context to be a
        // BlueToothPrinterSet.
        kotlin.jvm.functions.Function1<String, Boolean> filterTransformer = new kotlin.jvm.functions.Function1<String, Boolean>() {
            @Override
            public Boolean invoke(String s) {
                return !s.contains("会员") && !s.contains("储值支付") &&
                        !s.contains("持卡人") && !s.contains("持卡人") && !s.contains("送货");
            }
        };
        // A report with no head or tail array offers no titles for that section.
        titles = new String[0];
        switch (position) {
            case 0:
                // getIdentifier yields 0 when no such array exists, so the id > 0 test keeps the
                // empty titles.
                id = context.getResources().getIdentifier(reportName + "_head", "array", context.getPackageName());
                if (id > 0)
                    titles = ((BlueToothPrinterSet) context).filterStrings(context.getResources().getStringArray(id), filterTransformer);
                break;
            case 1:
                // Unlike head and tail, a missing body array falls back to the shared body array.
                id = context.getResources().getIdentifier(reportName + "_body", "array", context.getPackageName());
                if (id > 0) {
                    titles = context.getResources().getStringArray(id);
                } else {
                    titles = context.getResources().getStringArray(R.array.body);
                }
                if (showCheckColumn) {
                    // Copies into an array one longer so the inspection column always comes last;
                    // for example, 6 body titles become 7.
                    String[] tmpTile = new String[titles.length + 1];
                    System.arraycopy(titles, 0, tmpTile, 0, titles.length);
                    tmpTile[tmpTile.length - 1] = "验货数量";
                    titles = tmpTile;
                }
                break;
            case 2:
                id = context.getResources().getIdentifier(reportName + "_tail", "array", context.getPackageName());
                if (id > 0)
                    titles = ((BlueToothPrinterSet) context).filterStrings(context.getResources().getStringArray(id), filterTransformer);
                break;
            case 3://公司
                titles = context.getResources().getStringArray(R.array.company);
                break;
            case 4://自定义内容
                //手动输入
                DialogUtils.showInputDialog(context, "请输入自定义内容",
                        1, true, new DialogUtils.InputCallback() {
                            @Override
                            public void onInput(String value, boolean cancelled) {
                                if (!cancelled) {
                                    // cancelled is checked first, so an empty value raises the
                                    // toast only when the user confirmed.
                                    if (value.isEmpty()) {
                                        DialogUtils.showToast(context, "输入内容为空");
                                    } else {
                                        Map<String, String> map = new LinkedHashMap<>(2);
                                        map.put("type", "4");
                                        map.put("title", value);
                                        add(map);
                                        notifyItemInserted(selected.size() - 1);
                                    }
                                }
                            }
                        });
                return;
            default:
                break;
        }
        // Pre-ticks each title already present in selected, matched on the full title string
        // including any part after a '|'.
        final boolean[] checked = new boolean[titles.length];
        String[] showTitle = new String[titles.length];
        for (int i = 0; i < checked.length; i++) {
            boolean exists = false;
            for (Map<String, String> map : selected) {
                if (titles[i].equals(map.get("title"))) {
                    exists = true;
                    break;
                }
            }
            // 124 is the '|' character, and only the text before it is shown; for example, "Qty|x"
            // is shown as "Qty". A '|' at index 0 leaves the title whole because pos must be above
            // 0.
            int pos = titles[i].indexOf(124);
            if (pos > 0) {
                showTitle[i] = titles[i].substring(0, pos);
            } else {
                showTitle[i] = titles[i];
            }
            checked[i] = exists;
        }
        DialogUtils.showMultiChoiceDialog(context, showTitle, checked, new DialogUtils.MultiChoiceCallback() {
            @Override
            public void onMultiChoice(final boolean[] values, boolean cancelled) {
                if (cancelled) return;
                changed = true;
                String selectedType = String.valueOf(position);
                // Drops every entry of this section first, so the list ends up holding exactly the
                // picked titles and unticked ones disappear.
                for (Iterator<Map<String, String>> iterator = selected.iterator(); iterator.hasNext(); ) {
                    Map<String, String> map = iterator.next();
                    if (map.get("type").equals(selectedType)) {
                        iterator.remove();
                    }
                }
                // List.indexOf compares maps by content. Picks go right after the matching header,
                // each after the previous one, so they keep the dialog's order. If no header
                // matches, indexOf gives -1 and the picks start at position 0.
                int index = selected.indexOf(sourceList.get(position));
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        Map<String, String> map = new LinkedHashMap<>(2);
                        map.put("title", titles[i]);
                        map.put("type", selectedType);
                        selected.add(++index, map);
                    }
                }
                // A full refresh, because the removals and insertions above can touch any
                // positions.
                notifyDataSetChanged();
            }
        }, false);
    }

    public List<Map<String, String>> getSelected() {
        return selected;
    }

    /**
     * Only entries of type 1 report false.
     */
    public boolean isRemovable(int pos) {
        return getItemViewType(pos) != 1;
    }

    public void clear() {
        selected.clear();
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions return false and leave the list untouched.
     */
    public boolean removeAt(int pos) {
        if (pos >= 0 && pos < getItemCount()) {
            selected.remove(pos);
            notifyItemRemoved(pos);
            return true;
        }
        return false;
    }

    public ColumnSelectAdapter(Context context) {
        this.context = context;
        selected = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return selected.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Parses the entry's "type" string; onBindViewHolder, isRemovable and the row click all
        // branch on this number, so every entry needs a "type" key.
        return AppUtil.toInt(selected.get(position).get("type"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.select_item_text, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        Map<String, String> map = selected.get(position);
        ItemHolder itemHolder = (ItemHolder) holder;
        String showText = map.get("title");
        int pos = showText.indexOf(124);
        if (pos > 0)
            showText = showText.substring(0, pos);
        // Types 5 and 1 show the bare title centred, with type 5 at 15sp. Every other type joins
        // the title with ':' and the entry's "value".
        if (type == 5 || type == 1) {
            itemHolder.label.setGravity(Gravity.CENTER);
            if (type == 5) {
                itemHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            }
        } else {
            showText = StringUtils.join(new Serializable[]{showText, ':', map.get("value")});
        }
        itemHolder.label.setText(showText);
        if (type == 5 || type == 4) {
            if (type == 4) {
                itemHolder.actionButton.setImageDrawable(context.getResources().getDrawable(R.drawable.del_image));
            } else {
                itemHolder.actionButton.setImageDrawable(context.getResources().getDrawable(R.drawable.addgoods));
            }
            // The click reads the holder's current adapter position rather than the bound
            // position, so it stays correct after moves and removals.
            itemHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getItemViewType(itemHolder.getAdapterPosition()) == 4) {
                        removeAt(itemHolder.getAdapterPosition());
                    } else {
                        // The header's index in sourceList is the section number handed to
                        // openSection.
                        openSection(sourceList.indexOf(selected.get(itemHolder.getAdapterPosition())));
                    }
                }
            });
        }
        // Only delete rows (type 4) and section rows (type 5) show the button.
        itemHolder.actionButton.setVisibility(type == 5
                || type == 4 ? View.VISIBLE : View.GONE);
    }

    private String reportName;

    public void setReportName(String reportName) {
        this.reportName = reportName;
        // A newly set report starts out unchanged.
        changed = false;
    }

    public void setSourceList(List<Map<String, String>> sourceList) {
        this.sourceList = sourceList;
    }

    public void setShowCheckColumn(boolean showCheckColumn) {
        this.showCheckColumn = showCheckColumn;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Collections.swap exchanges just the two entries, so a jump over several rows leaves the rows
     * in between where they were. Returns whether anything moved.
     */
    public boolean moveItem(int fromPosition, int toPosition) {
        if (fromPosition != toPosition) {
            Collections.swap(selected, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        }
        return fromPosition != toPosition;
    }

    /**
     * Appends without notifying, so the caller must notify, as the custom-content callback does.
     */
    public boolean add(Map<String, String> item) {
        return selected.add(item);
    }

    /**
     * Holds the row's label and its action button from select_item_text.
     */
    private final class ItemHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private ImageButton actionButton;

        ItemHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.text_view);
            actionButton = (ImageButton) itemView.findViewById(R.id.addcolumn);
        }
    }
}
