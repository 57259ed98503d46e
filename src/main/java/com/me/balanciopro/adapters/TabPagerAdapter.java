/*
 * Supplies the three ViewPager2 tabs (transactions, accounts and transaction entities), creating
 * each fragment on demand and remembering it by position. getFragment lets the host reach a page
 * created earlier through a weak reference, so the map does not keep a removed fragment alive.
 */
package com.me.balanciopro.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.me.balanciopro.ui.recordx.AccountsFragment;
import com.me.balanciopro.ui.recordx.TransactionsFragment;
import com.me.balanciopro.ui.recordx.TxnEntitiesFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TabPagerAdapter extends FragmentStateAdapter {

    /**
     * Keyed by page position; a page that is created again replaces the old entry.
     */
    private final Map<Integer, WeakReference<Fragment>> registeredFragments = new HashMap<>();

    public TabPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new TransactionsFragment();
                break;
            case 1:
                fragment = new AccountsFragment();
                break;
            case 2:
                fragment = new TxnEntitiesFragment();
                break;
            default:
                throw new IllegalStateException("Unexpected position " + position);
        }
        registeredFragments.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    public Fragment getFragment(int position) {
        WeakReference<Fragment> ref = registeredFragments.get(position);
        // Null when the page has not been created yet or its fragment has been garbage-collected,
        // so callers must check for null.
        return ref != null ? ref.get() : null;
    }

    @Override
    public int getItemCount() {
        return 3;
    }

}
