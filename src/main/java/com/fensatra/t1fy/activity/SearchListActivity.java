/*
 * Abstract base for list screens with a search box, an optional side menu drawer and a
 * pull-to-refresh list. onCreate looks up the views and wires their listeners. onPostCreate then
 * applies the flags a subclass has set, hides the keyboard and calls loadData. Subclasses
 * implement loadData and override the hooks onSearch, onRefresh, onItemClick, onMenuItemClick and
 * onDrawerClosed. The data callbacks onDataLoaded, onStringsLoaded, showError and showMessage stop
 * the list's refresh and load-more indicators and set its footer text. The flags are read only in
 * onPostCreate, so a subclass must set them before that, for example in its constructor.
 */
package com.fensatra.t1fy.activity;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.resources.R;

import app.adapter.SortableListAdapter;
import app.order3.DialogUtils;
import app.order3.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import views.FooterView;
import views.HeaderView;
import views.XListView;

 public abstract class SearchListActivity extends BaseActivity implements android.view.View.OnClickListener {

    protected AutoCompleteTextView searchText;
    private Button searchButton;
    private ImageButton clearButton;
    private DrawerLayout drawerLayout;
    private ListView menuList;
    protected XListView contentList;
    private ImageButton menuButton;
    /**
     * Applied to the list in onPostCreate; changing this flag afterwards does not reach the list.
     */
    protected boolean pullLoadEnabled;
    /**
     * When false, onPostCreate removes the whole search layout from its parent.
     */
    protected boolean searchLayoutEnabled;
    /**
     * Created in onCreate and attached to the drawer's menu list, not to the content list.
     */
    protected SortableListAdapter<Map<String,String> > adapter;
    protected boolean pullRefreshEnabled;
    /**
     * Decides in onPostCreate whether the menu button and drawer listeners are set up or the
     * drawer is locked. Back handling also checks it.
     */
    protected boolean drawerEnabled;
    /**
     * Kept so the hint can be restored when the search text becomes empty, because tapping the box
     * clears the hint.
     */
    private String hintText;

    /**
     * Defaults: search layout, pull refresh and pull load are on, and the drawer is off.
     */
    public SearchListActivity() {
        super();
        pullLoadEnabled = true;
        searchLayoutEnabled = true;
        pullRefreshEnabled = true;
        drawerEnabled = false;
        hintText = "";
    }

    /**
     * Called only from onPostCreate when drawerEnabled is set, so menu item taps and drawer
     * closing reach the subclass hooks only in that case.
     */
    private void setupListeners()
    {
        menuList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterview, View view,
                    int i, long l) {
                onMenuItemClick(i);
            }

        });
        drawerLayout.addDrawerListener(new android.support.v4.widget.DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerClosed(View view)
            {
                SearchListActivity.this.onDrawerClosed();
            }

            @Override
            public void onDrawerOpened(View view)
            {
            }

            @Override
            public void onDrawerSlide(View view, float f)
            {
            }

            @Override
            public void onDrawerStateChanged(int i)
            {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer instead of leaving the screen. When the drawer is disabled,
        // its state is not even checked.
        if(!drawerEnabled || !drawerLayout.isDrawerOpen(menuList)) {
            super.onBackPressed();
            return;
        } else {
            drawerLayout.closeDrawer(menuList);
            return;
        }
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId()) {
        case R.id.search_button: 
            onSearch();
            break;
        case R.id.menu:
            // The menu button gets this listener only when the drawer is enabled, so this case is
            // reached only then.
            if(drawerLayout.isDrawerOpen(menuList))
            {
                drawerLayout.closeDrawer(menuList);
            } else
            {
                drawerLayout.openDrawer(menuList);
            }
            break;
        case R.id.search_text:
            // Tapping the box shows the search button and drops the hint.
            // restartInput makes the keyboard pick up the changed field.
            searchButton.setVisibility(View.VISIBLE);
            searchText.setHint("");
            InputMethodManager inputmethodmanager = (InputMethodManager)getSystemService("input_method");
            inputmethodmanager.restartInput(searchText);
            break;
        case R.id.imageButton:
            // Clearing the text fires the TextWatcher below, which restores the hint and hides
            // this clear button.
            searchText.setText("");
            break;
        }
        return;
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        clearButton = (ImageButton)findViewOrThrow(R.id.imageButton);
        searchButton = (Button)findViewOrThrow(R.id.search_button);
        searchText = (AutoCompleteTextView)findViewOrThrow(R.id.search_text);
        menuList = (ListView)findViewOrThrow(R.id.menulist);
        contentList = (XListView)findViewOrThrow(R.id.containlist);
        drawerLayout = (DrawerLayout)findViewOrThrow(R.id.drawerlayout);
        menuButton = (ImageButton)findViewOrThrow(R.id.menu);
        clearButton.setOnClickListener(this);
        // Pull-down refresh goes to updateRefreshTime, which stamps the refresh time; load-more goes
        // to onRefresh. Subclasses override them to reload page 1 and to fetch the next page.
        contentList.setXListViewListener(new XListView.XListViewListener() {

            @Override
            public void onLoadMore()
            {
                SearchListActivity.this.onRefresh();
            }

            @Override
            public void onRefresh()
            {
                updateRefreshTime();
            }
        });
        contentList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView adapterview, View view, int i, long l)
            {
                // Tapping the header row stamps the refresh time, as a pull-down does. Tapping the
                // footer calls onRefresh, as a load-more does. Any other row is reported with
                // header rows subtracted; for example, position 3 with one header becomes item 2.
                if(view instanceof HeaderView)
                {
                    updateRefreshTime();
                } else
                if(view instanceof FooterView)
                {
                    onRefresh();
                } else
                {
                    SearchListActivity.this.onItemClick(i - contentList.getHeaderViewsCount());
                }
            }
        });
        // Backs the drawer menu. bindView chooses which column key to show by the column count: 60
        // columns use title index 4, 64 use index 2, and any other count uses index 1. The text
        // comes from the row map under that title.
        adapter = new SortableListAdapter<Map<String,String> >(this) {

            @Override
            public int getLayoutResId()
            {
                return R.layout.menu_item;
            }

            @Override
            public void bindView(SortableListAdapter<Map<String,String> >.ViewHolder viewholder, int i)
            {
                TextView textview = (TextView)viewholder.findView(R.id.comp);
                if(getColumnCount() == 60)
                    textview.setText((CharSequence)((Map)getItem(i)).get(getColumnTitles()[4]));
                else if(getColumnCount() == 64)
                    textview.setText((CharSequence)((Map)getItem(i)).get(getColumnTitles()[2]));
                else
                    textview.setText((CharSequence)((Map)getItem(i)).get(getColumnTitles()[1]));
            }
        };
        searchText.setOnClickListener(this);
        // When the keyboard reports the same action code 2, the listener below simulates a tap on
        // the search button, which runs onSearch. Returning false leaves the default editor
        // handling in place.
        searchText.setImeOptions(2);
        searchText.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textview, int i, KeyEvent keyevent)
            {
                if(i == 2)
                    onClick(searchButton);
                return false;
            }

        });
        searchText.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchText.addTextChangedListener(new android.text.TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
            {
            }

            @Override
            public void onTextChanged(CharSequence charsequence, int i, int j, int k)
            {
                // Empty text restores the hint saved by setSearchHint and hides the clear button.
                // Any text shows the clear button.
                if(StringUtils.isEmpty(charsequence))
                {
                    searchText.setHint(hintText);
                    clearButton.setVisibility(View.GONE);
                } else
                {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        menuList.setAdapter(adapter);
    }

    // 4 = back key, 19 = d-pad up, 20 = d-pad down
    @Override
    public boolean onKeyUp(int i, KeyEvent keyevent)
    {
        if(i == 4)
        {
            if(drawerEnabled && drawerLayout.isDrawerOpen(menuList))
            {
                drawerLayout.closeDrawer(menuList);
                return true;
            }
        } else
        if(i == 19)
        {
            // Scrolls up one row only when the list is not already at its first row. The keyboard
            // is hidden in either case.
            if(contentList != null && contentList.getFirstVisiblePosition() > 0)
                contentList.smoothScrollToPosition(-1 + contentList.getFirstVisiblePosition());
            InputMethodManager inputmethodmanager1 = (InputMethodManager)getSystemService("input_method");
            inputmethodmanager1.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        } else
        if(i == 20)
        {
            // Scrolls down one row past the last visible one while that position is below the item
            // count. The keyboard is hidden in either case.
            if(contentList != null && contentList.getLastVisiblePosition() < contentList.getCount())
                contentList.smoothScrollToPosition(1 + contentList.getLastVisiblePosition());
            InputMethodManager inputmethodmanager = (InputMethodManager)getSystemService("input_method");
            inputmethodmanager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
        // Up and down still pass to the superclass. Back is consumed only when it closes an open
        // drawer.
        return super.onKeyUp(i, keyevent);
    }

    @Override
    protected void onPostCreate(Bundle bundle)
    {
        super.onPostCreate(bundle);
        InputMethodManager inputmethodmanager;
        // With the drawer disabled, it is locked with mode 1, and the menu button gets no listener
        // and keeps its layout visibility.
        if(drawerEnabled)
        {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(this);
            setupListeners();
        } else
        {
            drawerLayout.setDrawerLockMode(1);
        }
        inputmethodmanager = (InputMethodManager)getSystemService("input_method");
        inputmethodmanager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        if(!searchLayoutEnabled)
        {
            View view = findViewOrThrow(R.id.SearchLayout);
            ((ViewGroup)view.getParent()).removeView(view);
        }
        contentList.setPullLoadEnable(pullLoadEnabled);
        contentList.setPullRefreshEnable(pullRefreshEnabled);
        // Data loading starts last, so the flags and listeners are in place before any result
        // callback arrives.
        loadData();
    }

    protected abstract void loadData();

    protected void onItemClick(int i)
    {
    }

    protected void onDrawerClosed()
    {
    }

    /**
     * Closes the drawer, clears the search text and focus, moves focus to the content list and
     * hides the keyboard. An override should call super to keep this behaviour.
     */
    protected void onMenuItemClick(int i)
    {
        drawerLayout.closeDrawer(menuList);
        if(searchText.findFocus() != null)
            searchText.findFocus().clearFocus();
        searchText.setText("");
        contentList.setFocusable(true);
        contentList.setFocusableInTouchMode(true);
        contentList.requestFocus();
        InputMethodManager inputmethodmanager = (InputMethodManager)getSystemService("input_method");
        inputmethodmanager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    protected void onRefresh()
    {
    }

    protected void onSearch()
    {
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> list, String[] obj, boolean empty) {
        // The indicators below are stopped whether or not the result was empty.
        super.onDataLoaded(list, obj, empty);
        if(!empty)
        {
            // With empty false, the footer text depends on whether fewer than 20 rows arrived. With empty
            // true the footer is left unchanged.
            if(list.size() < 20)
            {
                contentList.setFootText("\u4E0B\u9762\u5DF2\u7ECF\u6CA1\u6709\u4E86");
            } else
            {
                contentList.setFootText("\u70B9\u51FB\u6216\u4E0A\u62C9\u52A0\u8F7D\u66F4\u591A");
            }
        }
        contentList.stopRefresh();
        contentList.stopLoadMore();
    }

    @Override
    public void onStringsLoaded(String[] obj) {
        // A string-array result also ends any pending refresh or load-more, without touching the
        // footer.
        super.onStringsLoaded(obj);
        contentList.stopRefresh();
        contentList.stopLoadMore();
    }

    /**
     * Stored as well as shown, so the TextWatcher can bring it back after the text is cleared.
     */
    public void setSearchHint(String s)
    {
        hintText = s;
        searchText.setHint(s);
    }

    @Override
    public void showError(String s)
    {
        super.showError(s);
        contentList.stopRefresh();
        contentList.stopLoadMore();
        // Data rows are the total count minus header and footer rows. For example, a count of 2
        // with one header and one footer leaves 0 rows, so the footer shows the retry text, and
        // tapping it calls onRefresh through the item click listener.
        if(contentList.getCount() - contentList.getHeaderViewsCount() - contentList.getFooterViewsCount() <= 0)
        {
            contentList.setFootText("\u70B9\u51FB\u91CD\u8BD5");
        }
    }

    @Override
    public void showMessage(String s)
    {
        // With no data rows, the message is toasted and the footer gets one text. Otherwise the
        // footer gets the same text that onDataLoaded uses when fewer than 20 rows arrive.
        if(contentList.getCount() - contentList.getHeaderViewsCount() - contentList.getFooterViewsCount() <= 0)
        {
            DialogUtils.showToast(this, s);
            contentList.setFootText("\u672A\u80FD\u67E5\u8BE2\u5230\u9700\u6C42\u6570\u636E");
        } else
        {
            contentList.setFootText("\u4E0B\u9762\u5DF2\u7ECF\u6CA1\u6709\u4E86");
        }
        contentList.stopRefresh();
        contentList.stopLoadMore();
    }

    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.business_list);
    }

    @Override
    protected void initToolbar()
    {
        toolbar = (Toolbar)findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    protected void updateRefreshTime()
    {
        // Only stamps the current time on the list; a subclass overrides this to reload and should
        // call super to keep the stamp.
        contentList.setRefreshTime(new Date());
    }
    
}
