/*
 * Builds a two-page contact picker, a TabLayout bound to a ViewPager whose pages are
 * ContactListFragment instances: page 0 lists frequent contacts and page 1 lists all contacts.
 * onCreateView inflates the layout and finds both widgets before populateTabs runs, because
 * populateTabs adds tabs to and sets the adapter on those widgets. A contact tapped on either page
 * is passed through that page's ContactSelectListener to whatever TabContactListener is set at
 * that moment. getSelectedContacts gathers the checked contacts straight from each page's adapter.
 */
package com.prinono.callfree.modules.contactpicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prinono.callfree.external.widget.pinnedlistview.ExcludedContact;
import com.prinono.callfree.modules.BaseFragment;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.List;

public class ComposeContactTabsFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private List<String> tabTitles = new ArrayList<>();
    private List<Fragment> tabFragments = new ArrayList<>();
    private TabPagerAdapter adapter;
    private TabContactListener listener;

    /**
     * Serves pages and titles by position from the lists it is handed, keeping those same list
     * objects. getCount counts fragments only, so the titles list needs at least as many entries
     * as there are fragments.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        List<Fragment> fragments = new ArrayList<>();
        List<String> titles;

        public TabPagerAdapter(FragmentManager fm, List<String> titles, List<Fragment> fragments) {
            super(fm);
            this.titles = titles;
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            // A null fragment list yields zero pages instead of failing.
            return fragments != null ? fragments.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }


    public interface TabContactListener {
        public void onContactSelected(String contact);
    }

    /**
     * setupWithViewPager runs last, after the adapter is set, so the tab strip ends up matching
     * the adapter's page titles, which are the same two strings added above.
     */
    private void populateTabs() {
        tabTitles.clear();
        tabTitles.add("FREQUENTS");
        tabTitles.add("ALL CONTACTS");

        for (String tab : tabTitles) {
            TabLayout.Tab t = tabLayout.newTab();
            t.setText(tab);
            tabLayout.addTab(t);
        }

        // The loop starts at the current size, so fragments already in the list are kept and not
        // rebuilt. The index becomes the page number, so page 0 (frequents) and page 1 (all
        // contacts) match the title order.
        for (int i = tabFragments.size() ; i < tabTitles.size() ; i ++ ) {
            ContactListFragment fragment = ContactListFragment.newInstance(i, new ContactListFragment.ContactSelectListener() {
                @Override
                public void onContactSelected(String contact) {
                    if (listener != null) {
                        listener.onContactSelected(contact);
                    }
                }
            });
            tabFragments.add(fragment);
        }

        tabLayout.addOnTabSelectedListener(this);
        adapter = new TabPagerAdapter(getChildFragmentManager(), tabTitles, tabFragments);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void onTabsReady() {
    }

    private void setUpTabs() {
        populateTabs();
        onTabsReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compose_contact, container, false);
        tabLayout = (TabLayout) view.findViewById(R.id.contact_tab);
        viewPager = (ViewPager)view.findViewById(R.id.contact_viewpager);
        setUpTabs();
        return view;
    }

    /**
     * Only valid once both pages have built their views, because each page's adapter is created in
     * setUpList. The result is the checked contacts of both lists, marked selected, so a number
     * checked on both pages appears twice.
     */
    public ArrayList<ExcludedContact> getSelectedContacts () {
        ArrayList<ExcludedContact> allSelectedContacts = new ArrayList<>();
        for(Fragment fragment : tabFragments){
            for (ExcludedContact contact : ((ContactListFragment)fragment).adapter.getContactsCopy()) {
                if (contact.checked) {
                    contact.selected = true;
                    allSelectedContacts.add(contact);
                }
            }
        }
        return allSelectedContacts;
    }

    /**
     * The page callbacks read this field on every click, so it may be set before or after the
     * pages are created. If it is null, clicks are dropped.
     */
    public void setListener(TabContactListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

}
