/*
 * Lets the user walk a category tree and pick one node, whose fields are returned to the caller.
 * Child nodes are fetched only when a node is first opened. Which query is sent, and the result
 * code used, both come from the "callno" intent extra. loadChildren either requests a node's
 * children or shows the ones already loaded, and the request callback stores the result on the
 * node so the same node is not fetched twice. An adapter row draws a node with depth-based
 * indentation, a rotating arrow that expands the node, and a radio button that marks it as
 * selected. showHelp hands the selected node's map back to the caller as intent extras.
 */
package com.fensatra.t1fy.activity;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.adapter.SortableListAdapter;
import app.order.TreeNode;
import app.order3.AppUtil;
import app.order3.DialogUtils;
import app.order3.PriceProviderFactory;

import com.fensatra.resources.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import pricing.Callback;
import pricing.DataCallback;

/*
 * 
 * 树形分类选择 
 * 
 * 
 */
public class CustTypeChoose extends BaseActivity {

    /**
     * Its items begin as the root's node list. The root's callback refreshes the adapter whenever
     * the tree reports a change.
     */
    private SortableListAdapter<TreeNode<Map<String, String>>> treeAdapter;

    /**
     * Taken from the "callno" intent extra, default 77. It picks the query in loadChildren and
     * also serves as the result code in showHelp.
     */
    private int callNo = 0;

    /**
     * A null children list means the node has not been fetched yet, while an empty list means it
     * was fetched and has no children. So the request is sent at most once per node after a
     * successful reply, and later clicks only show the toast.
     */
    private void loadChildren(final TreeNode<Map<String, String>> parentNode) {
        //如果子节点为空，则请求加载子节点
        if (parentNode.getChildren() == null) { //加载子节点
            DataCallback callback = new DataCallback() {
                @Override
                public void onDataLoaded(List<Map<String, String>> data, String[] titles, boolean empty) {
                    if (!empty) {
                        List<TreeNode<Map<String, String>>> childList = new ArrayList<>(data.size());
                        treeAdapter.setColumnTitles(titles);
                        for (int i = 0; i < data.size(); i++) { //将树形数据添加进去
                            childList.add(new TreeNode<Map<String, String>>(data.get(i)));
                        }
                        parentNode.setChildren(childList);
                    } else { //获取子节点为空
                        // Storing an empty list instead of leaving null stops later clicks from
                        // asking the server again.
                        parentNode.setChildren(Collections.<TreeNode<Map<String, String>>>emptyList());
                        DialogUtils.showToast(CustTypeChoose.this, "没有更深的目录了");
                    }
                }

                @Override
                public void onRequestError(String msg, Exception ex) {
                    if (ex != null)
                        ex.printStackTrace();
					DialogUtils.showToast(CustTypeChoose.this, msg);
                }
            };

            List<Object> callParams = new ArrayList<Object>();
            if (callNo == 76) {//按父分类ID查询子分类
                // Arrays.asList gives a fixed-size list; that is fine here because nothing is
                // added to it afterwards.
                callParams = Arrays.asList(76, 20, 0, BaseApplication.getLoginUserId(),
                        AppUtil.toInt(parentNode.getValue().get("s_ID")));
            } else {//按往来单位ID查询子节点
                // The other callNo values use this longer positional query, keyed by the node's
                // "往来单位ID" value; the order of the entries must be kept.
                callParams.add(61);
                callParams.add("");
                callParams.add(0);
                callParams.add(2);
                callParams.add(AppUtil.toInt(parentNode.getValue().get("往来单位ID")));
                callParams.add(0);
                callParams.add(BaseApplication.getLoginUserId());
                callParams.add(20);
                callParams.add(0);
                callParams.add(1);
            }
            request.queryList(callback, callParams);
        } else { //有子节点了，显示子节点就可以了
            if (!parentNode.hasChildren()) {
                DialogUtils.showToast(this, "没有更深的目录了");
            } else {
                this.treeAdapter.setItems(parentNode.getChildren());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionVisible = true;
        titleClickable = false;
        actionIcon = R.drawable.editok;

        title = getIntent().getStringExtra("title");
        callNo = getIntent().getIntExtra("callno", 77);
        ListView listView = (ListView) findViewOrThrow(R.id.listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        final TreeNode.RootNode<Map<String, String>> root = new TreeNode.RootNode<Map<String, String>>(Collections.<String, String>emptyMap());
        treeAdapter = new SortableListAdapter<TreeNode<Map<String, String>>>(this) {

            Resources resources = CustTypeChoose.this.getResources();
            int indent = 0;

            @Override
            public int getLayoutResId() {
                return R.layout.tree_view_item;
            }

            @Override
            public void bindView(ViewHolder holder, final int position) {
                TextView nameView = (TextView) holder.findView(R.id.itemName);
                RadioButton checkBox = (RadioButton) holder.findView(R.id.ratio);
                final ImageView arrowView = (ImageView) holder.findView(R.id.icon);
                final TreeNode<Map<String, String>> node = getItem(position);
                checkBox.setVisibility(View.VISIBLE);
                
                //实现CheckBox的点击事件
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View checkBoxView) {
                        // Selection lives on the node and not on the list's checked position, so
                        // it survives row recycling and is read back by showHelp.
                        getItem(position).setSelected(((RadioButton) checkBoxView).isChecked());
                    }
                });
                
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) arrowView.getLayoutParams();
                arrowView.setImageDrawable(resources.getDrawable(R.drawable.ic_keyboard_arrow_right_white_36pt));
                // Rebound rows snap the arrow to the node's state, using a 1 ms animation so a
                // recycled view never keeps another node's rotation.
                final float rotation = node.isExpanded() ? 90 : 0;
                if (arrowView.getRotation() != rotation) {
                    arrowView.animate().rotation(rotation).setDuration(1).setListener(null).start();
                }
                if (indent <= 0)
                    indent = arrowView.getPaddingLeft() * 2;// 获取缩进
                int leftIndent = (node.getDepth() - 1 < 0 ? 0 : node.getDepth() - 1) * indent;
                layout.leftMargin = leftIndent;
                arrowView.setLayoutParams(layout);
                
                //展开或收起
                arrowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Cancelling any running rotation first makes that animation's cancel
                        // callback run, so two overlapping clicks cannot both end up changing the
                        // node.
                        v.animate().cancel();
                        v.animate().rotation(node.isExpanded() ? 0 : 90).setInterpolator(new AccelerateInterpolator()).setDuration(200).setListener(new Animator.AnimatorListener() {
                            private boolean cancelled = false;

                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (cancelled)
                                    return;
                                // The expanded flag flips only once the rotation has finished, and
                                // children are requested only on the first opening of a node whose
                                // children have never been fetched.
                                node.setExpanded(!node.isExpanded());
                                if (node.getChildren() == null && node.isExpanded())
                                    loadChildren(node);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // A cancelled rotation still flips the expanded flag but skips
                                // loading children.
                                cancelled = true;
                                node.setExpanded(!node.isExpanded());
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        }).start();
                    }
                });
                checkBox.setChecked(node.isSelected());

                nameView.setText(node.getValue().get(getColumnTitles()[1]));
            }
        };

        // This must be created before the loadChildren(root) call at the end of onCreate, because
        // loadChildren sends its query through request.
        request = PriceProviderFactory.createPriceProvider(this, 3);
        treeAdapter.setItems(root.getNodes());
        
        root.setCallback(new Callback() {
            @Override
            public void invoke() {
                treeAdapter.notifyDataSetChanged();
            }
        });
        
        listView.setAdapter(treeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A node not yet fetched triggers a request; a node already fetched with no
                // children only shows the toast.
                if (!treeAdapter.getItem(position).hasChildren()) { //当前节点没有子节点
                    loadChildren(treeAdapter.getItem(position));
                }
            }
        });
        loadChildren(root);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.chooselist);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void showHelp() {
        super.showHelp();
        boolean chose = false;
        // The first selected node in adapter order is returned, even if other nodes are also
        // marked. Every key and value of its map becomes an intent extra, with callNo as the
        // result code.
        for (TreeNode<Map<String, String>> node : treeAdapter.getItems()) {
            if (node.isSelected()) {//这里对于选择的类别对象，
                chose = true;
                Intent intent = new Intent();
                for (Map.Entry<String, String> entry : node.getValue().entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
                setResult(callNo, intent);
                finish();
                break;
            }
        }
        // Without a selection the screen stays open and only a toast is shown.
        if (!chose)
            DialogUtils.showToast(this, "请选择分类");
    }
}
