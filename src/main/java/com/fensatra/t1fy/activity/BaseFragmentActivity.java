/*
 * Hosts a stack of ActionBarFragment pages in one container and keeps the toolbar in step with the
 * page on top. onCreate sends the launch intent, and onNewIntent each later one, through
 * ActionBarFragment.Factory into showFragment. showFragment reuses a matching page or adds a new
 * one to the back stack, then copies that page's title and toolbar flags through
 * applyFragmentState. onBackPressed walks the same fragment list in reverse to pop the top page
 * and reveal the one below it. The toolbar callbacks forward to the newest visible page in that
 * list.
 */
package com.fensatra.t1fy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import app.order2.ActionBarFragment;
import app.order2.BillListFragment;
import app.order3.StringUtils;

import com.fensatra.resources.R;

import java.util.List;

public class BaseFragmentActivity extends BaseActivity {

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_fragmnet_container);
    }

    @Override
    protected void initToolbar() {
        toolbar = findViewOrThrow(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void setTitleView(String title) {
        super.setTitleView(title);
    }

    @Override
    public void onBackPressed() {
        // When the fragment list is empty, canFinish starts true and the activity goes back at
        // once.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        boolean canFinish = StringUtils.isEmpty(fragments);
        if (!canFinish) {
            // If any fragment reports isHomeAsUpEnabled, it takes the press: the method returns
            // without popping or finishing.
            for (Fragment fragment:fragments) {
                if (fragment instanceof ActionBarFragment) {
                    if(((ActionBarFragment) fragment).isHomeAsUpEnabled()) {
                        return;
                    }
                }
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Walks from the newest entry, and i counts only non-null fragments because null
            // entries skip the increment. The first is popped if visible, the second is shown with
            // its toolbar state, and the rest are hidden. With pages A and B, B is popped, A is
            // shown, canFinish ends false and the activity stays. With one page, it is popped and
            // canFinish stays true, so the activity also goes back.
            int i = 0, length = fragments.size() - 1;
            while (length >= 0) {
                Fragment fragment = fragments.get(length--);
                if (fragment == null) continue;
                if (fragment.isVisible() && i == 0) {
                    getSupportFragmentManager().popBackStack();
                    canFinish = true;
                } else if (i == 1) {
                    applyFragmentState((ActionBarFragment) fragment);
                    fragmentTransaction.show(fragment);
                    canFinish = false;
                } else {
                    fragmentTransaction.hide(fragment);
                }
                ++i;
            }
            // no fragment was handled: let the activity go back
            canFinish ^= i == 0;
            fragmentTransaction.commit();
        }
        if (canFinish) super.onBackPressed();
    }

    /**
     * Copies the page's title and its three toolbar flags onto the activity's bar; callers pass
     * fragments cast to ActionBarFragment.
     */
    private void applyFragmentState(ActionBarFragment actionBarFragment) {
        setTitleView(actionBarFragment.getTitle());
        setActionVisible(actionBarFragment.getShowActionView());
        setTitleClickable(actionBarFragment.getShowVane());
        setFilterVisible(actionBarFragment.getShowSecAction());
    }

    @Override
    protected void showHelp() {
        super.showHelp();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Scans from the end so that only the newest visible fragment gets onAttachPage.
        for(int i = fragments.size() - 1; i >= 0 ; i--) {
            Fragment fragment = fragments.get(i);
            if(fragment == null || !fragment.isVisible()) continue;
            (((ActionBarFragment) fragment)).onAttachPage();
            break;
        }
    }

    @Override
    protected void onFilterClick() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Like showHelp, only the newest visible fragment is reset.
        for(int i = fragments.size() - 1; i >= 0 ; i--) {
            Fragment fragment = fragments.get(i);
            if(fragment == null || !fragment.isVisible()) continue;
            ((ActionBarFragment) fragment).onReset();
            break;
        }
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Only the newest visible fragment receives onDetachPage.
        for(int i = fragments.size() - 1; i >= 0 ; i--) {
            Fragment fragment = fragments.get(i);
            if(fragment == null || !fragment.isVisible()) continue;
            ((ActionBarFragment) fragment).onDetachPage();
            break;
        }
    }

    public void showFragment(Fragment fragment) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        boolean visible = true;
        FragmentTransaction fragmentTransaction = null;
        // The requested instance is shown if it is already present. A different BillListFragment
        // of the same canonical class is reused instead of adding a copy: it takes the new
        // arguments, reloads, and becomes the fragment whose state is applied. Every other page is
        // hidden, and because fragment is reassigned, later entries are compared against the
        // reused one.
        if(!StringUtils.isEmpty(fragments)) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            for (Fragment frag:fragments) {
                if(frag == null) continue;
                if(fragment == frag) {
                    fragmentTransaction.show(frag);
                    visible = false;
                } else {
                    String subClsName = fragment.getClass().getCanonicalName();
                    String supClsName = frag.getClass().getCanonicalName();
                    if(subClsName.equals(supClsName) && frag instanceof BillListFragment) {
                        ((BillListFragment) frag).restoreArguments(fragment.getArguments());
                        fragmentTransaction.show(frag);
                        fragment = frag;
                        ((BillListFragment) frag).reloadData();
                        visible = false;
                    } else {
                        fragmentTransaction.hide(frag);
                    }
                }
            }
        }
        // Only a page not found above is added, tagged and back-stacked under its simple class
        // name; the transaction is created here when the list was empty.
        if(visible) {
            if(fragmentTransaction == null) {
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
            }
            fragmentTransaction.add(R.id.fragment_container, fragment, fragment.getClass().getSimpleName());
            fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        applyFragmentState((ActionBarFragment) fragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each new intent's extras decide which page the factory builds.
        ActionBarFragment actionBarFragment = ActionBarFragment.Factory.create(this, intent.getExtras());
        showFragment(actionBarFragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start the launch intent takes the same path as later intents, so every page
        // comes from ActionBarFragment.factory and the extras. Restored pages are kept as they are.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        }
    }
}
