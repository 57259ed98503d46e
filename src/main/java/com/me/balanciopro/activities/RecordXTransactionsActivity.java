package com.me.balanciopro.activities;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.me.balanciopro.MainApplication;
import com.me.balanciopro.R;
import com.me.balanciopro.adapters.TabPagerAdapter;

/**
 * Tabs of the record in MainApplication.currentRecordItem: transactions, accounts and entities.
 */
public class RecordXTransactionsActivity extends AppCompatActivity {

    /**
     * Implemented by the tabs. The host passes its SwipeRefreshLayout, which the tab stops itself.
     */
    public interface RefreshableFragment {
        void onRefresh(SwipeRefreshLayout swipeRefreshLayout);
    }

    /**
     * Looked up by page position, so there must be one title per page of TabPagerAdapter, in the
     * same order.
     */
    private static final String[] TAB_TITLES = {"Transactions", "Accounts", "Entities"};

    private ViewPager2 viewPager;
    private TabPagerAdapter tabPagerAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_record_x_transactions);

        viewPager = findViewById(R.id.view_pager);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        LinearLayout backButton = findViewById(R.id.back_btn);
        TextView recordName = findViewById(R.id.record_name);

        recordName.setText(MainApplication.currentRecordItem.getRecordName());
        backButton.setOnClickListener(v -> finish());

        tabPagerAdapter = new TabPagerAdapter(this);
        viewPager.setAdapter(tabPagerAdapter);
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(TAB_TITLES[position])).attach();
        // The "tab_index" extra picks the opening tab, 0 by default; false skips the scroll
        // animation.
        viewPager.setCurrentItem(getIntent().getIntExtra("tab_index", 0), false);

        swipeRefreshLayout.setOnRefreshListener(this::fetchData);

        // ViewPager2 resumes only the page in view, so a tab loads each time it is shown and again
        // each time this screen comes back to the front (e.g. from a transaction screen).
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            // Only fragments added directly to this activity's manager are watched, not their
            // child fragments (recursive is false).
            @Override
            public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (f instanceof RefreshableFragment) {
                    ((RefreshableFragment) f).onRefresh(swipeRefreshLayout);
                }
            }
        }, false);
    }

    /**
     * Reloads the tab in view, for the swipe and for TransactionsFragment's filter dialog.
     */
    public void fetchData() {
        int position = viewPager.getCurrentItem();
        Fragment fragment = tabPagerAdapter.getFragment(position);
        if (fragment == null) {
            // After recreation the pager restores its fragments, under the tag "f" + position,
            // without calling createFragment.
            fragment = getSupportFragmentManager().findFragmentByTag("f" + position);
        }
        // A tab without a view cannot reload; the spinner is stopped so it does not keep spinning.
        if (fragment instanceof RefreshableFragment && fragment.getView() != null) {
            ((RefreshableFragment) fragment).onRefresh(swipeRefreshLayout);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
