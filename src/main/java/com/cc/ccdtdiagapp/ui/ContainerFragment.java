/*
 * Hosts a tab strip whose titles depend on the requested page ("BMS", "Fault", "Settings", "Car",
 * "VCM" or "MCU") and on the configured car type, and swaps a child fragment into a frame for the
 * selected tab. onCreateView reads the arguments and calls createTabs, which adds the tabs, shows
 * the first content and installs a selection listener. Every content change goes through
 * setCurrentTabFragment, which builds a new child with page name, index and title, records them
 * and reports them to the host activity. Static pause and resume flags shared with SubHome let
 * onResume rebuild the recorded tab after the app returns, unless a download is running.
 */
package com.cc.ccdtdiagapp.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.ecu.EcuFragment;
import com.cc.ccdtdiagapp.ui.faults.FaultFragment;
import com.cc.ccdtdiagapp.ui.settings.SettingsFragment;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

public class ContainerFragment extends Fragment {

    /**
     * Static, so shared by every instance; set in onPause only while no download is running, and
     * cleared in onResume together with SubHome.isAppResumed.
     */
    public static boolean isContainerPaused = false;
    /**
     * Set to true when onResume rebuilds the tab; nothing in this class clears it.
     */
    public static boolean isContainerResumed = false;
    private boolean isFromShare = false;
    /**
     * Starts at 0, so a first showing that does not come from the share page opens on the first
     * tab.
     */
    private int currentPosition;
    private int lastPositionFromShare;
    private String currentPage;
    private SendPageNumber pageNumberListener;
    private String[] currentTitle;
    private TabLayout simpleTabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_container, container, false);

        try {
            simpleTabLayout = view.findViewById(R.id.simpleTabLayout);
            Bundle bundle = getArguments();
            // Used when there are no arguments; if arguments exist without "homepage", page
            // becomes null, requireNonNull throws, the catch below logs it and the view is
            // returned with no tabs.
            String page = "BMS";
            if (bundle != null) {
                page = bundle.getString("homepage");
                isFromShare = bundle.getBoolean("fromSharePage", false);
                if (isFromShare)
                    lastPositionFromShare = bundle.getInt("position");
            }
            createTabs(Objects.requireNonNull(page));

        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                    "Exception - onCreateView - ContainerFragment", CCDTDiagApp.getAppContext());
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Both flags must be set, so an ordinary resume without a prior app pause leaves the
            // current child fragment as it is.
            if (ContainerFragment.isContainerPaused && SubHome.isAppResumed) {
                isContainerPaused = false;
                SubHome.isAppResumed = false;
                isContainerResumed = true;
                // During a download the child is not replaced, and onPause does not set the paused
                // flag either.
                if (FileWrite.downloadStatus == FileWrite.DOWNLOAD_STATE.NONE)
                    setCurrentTabFragment(currentPosition, currentPage, currentTitle);
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                    "Exception - onResume - ContainerFragment", CCDTDiagApp.getAppContext());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (FileWrite.downloadStatus == FileWrite.DOWNLOAD_STATE.NONE)
            isContainerPaused = true;
    }

    private void createTabs(final String curPage) {

        // An unrecognised page keeps this empty array: no tabs are added and titles[0] in
        // setCurrentTabFragment throws, which onCreateView catches and logs.
        String[] tabTitles = new String[0];

        switch (curPage) {
            case "BMS":
                if (AppConstant.CARTYPE.equals(AppConstant.FLAGolf) || AppConstant.CARTYPE.equals(AppConstant.CRU_LA))
                    tabTitles = new String[]{"Usage"};
                else
                    tabTitles = AppConstant.bmsTitles;
                break;
            case "Fault":
                tabTitles = AppConstant.faultTitles;
                break;
            case "Settings":
                if (AppConstant.CARTYPE.equals(AppConstant.FLAGolf) || AppConstant.CARTYPE.equals(AppConstant.Tabasco) || AppConstant.CARTYPE.equals(AppConstant.CRU_LA)) {
                    // Finalizing drops the "Finalize Settings" tab and shifts later indices, so
                    // "DU Reset" is position 2 when finalized and 3 otherwise; children therefore
                    // get the title as well as the index.
                    if (PrefManager.isFinalized())
                        tabTitles = new String[]{"CCDT Settings", "High Speed Enable", "DU Reset"};
                    else
                        tabTitles = new String[]{"CCDT Settings", "High Speed Enable", "Finalize Settings", "DU Reset"};

                } else if (AppConstant.CARTYPE.equals(AppConstant.CRU_Li)) {
                    if (PrefManager.isFinalized())
                        tabTitles = new String[]{"CCDT Settings", "High Speed Enable", "BMS Configuration", "DU Reset"};
                    else
                        tabTitles = new String[]{"CCDT Settings", "High Speed Enable", "Finalize Settings", "BMS Configuration", "DU Reset"};

                } else {
                    if (PrefManager.isFinalized())
                        tabTitles = new String[]{"CCDT Settings", "High Speed Enable", "Car Time", "DU Reset"};
                    else
                        tabTitles = AppConstant.settingsTitles;
                }
                break;
            case "Car":
                if (AppConstant.CARTYPE.equals(AppConstant.CRU_LA) || AppConstant.CARTYPE.equals(AppConstant.CRU_Li))
                    tabTitles = new String[]{"Details", "About", "Active Config", "Usage", "Factory Config", "EPS"};
                else
                    tabTitles = AppConstant.carTitles;
                break;
            case "VCM":
                tabTitles = AppConstant.vcmTitles;
                break;
            case "MCU":
                tabTitles = AppConstant.mcuTitles;
                break;
        }

        addTabTitle(tabTitles);

        // The listener is installed only after this block, so select() here just highlights the
        // restored tab without a second fragment replacement.
        if (isFromShare) {
            setCurrentTabFragment(lastPositionFromShare, curPage, tabTitles);
            TabLayout.Tab tab = simpleTabLayout.getTabAt(lastPositionFromShare);
            if (tab != null) {
                tab.select();
            }
        } else {
            setCurrentTabFragment(currentPosition, curPage, tabTitles);
        }

        // The anonymous listener can only capture an effectively final variable, and
        // tabTitles is reassigned above.
        String[] finalTabTitles = tabTitles;
        // Reselection also rebuilds, so tapping the current tab replaces its content with a new
        // fragment instance.
        simpleTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                CCDTDiagApp.hideKeyboard(getActivity());
                ((SubHome) requireActivity()).leftScrollDisable();
                setCurrentTabFragment(tab.getPosition(), curPage, finalTabTitles);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                CCDTDiagApp.hideKeyboard(getActivity());
                ((SubHome) requireActivity()).leftScrollDisable();
                setCurrentTabFragment(tab.getPosition(), curPage, finalTabTitles);
            }
        });
    }

    /**
     * Tabs are added in array order, so a tab's position is its index into the same titles array
     * used by the listener.
     */
    private void addTabTitle(String[] tabTitles) {
        for (String s : tabTitles) {
            simpleTabLayout.addTab(simpleTabLayout.newTab().setText(s));
        }
    }

    /**
     * If the position is already current, the content is rebuilt directly as the "Fault" page with
     * the fault titles; otherwise selecting the tab fires the listener, which uses the page
     * captured in createTabs.
     */
    public void setCurrentFragment(int position) {
        if (currentPosition == position) {
            setCurrentTabFragment(position, "Fault", AppConstant.faultTitles);
        } else {
            TabLayout.Tab tab = simpleTabLayout.getTabAt(position);
            if (tab != null) {
                tab.select();
            }
        }
    }

    private void setCurrentTabFragment(int tabPosition, String curPage, String[] titles) {
        Fragment fragment;

        // "Settings" gets its own fragment, and every other page except "Fault" shares
        // EcuFragment, told apart by the "pageName" argument.
        switch (curPage) {
            case "Fault":
                // Stored before the FaultFragment is created, so the preference already holds
                // "ActiveFault" when the new child starts.
                PrefManager.setStringDefaults("ResponseFor", "ActiveFault",
                        CCDTDiagApp.getAppContext());
                fragment = new FaultFragment();
                break;
            case "Settings":
                fragment = new SettingsFragment();
                break;
            default:
                fragment = new EcuFragment();
                break;
        }

        // The child manager ties the tab content to this container, so it goes away with it.
        FragmentManager fragmentManager = getChildFragmentManager();

        Bundle bundle = new Bundle();

        bundle.putString("pageName", curPage);
        // The index is passed as a string, e.g. position 2 becomes "2".
        bundle.putString("pageNo", tabPosition + "");
        // tabPosition must be within titles; an out-of-range index throws before any transaction
        // starts.
        bundle.putString("title", titles[tabPosition]);
        fragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();

        // Recorded for onResume, which replays these three values to rebuild the same tab.
        currentPosition = tabPosition;
        currentPage = curPage;
        currentTitle = titles;

        // pageNumberListener is the host activity, cast in onAttach.
        pageNumberListener.sendPageNumber(tabPosition, curPage);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement SendPageNumber fails here with a rethrown
            // ClassCastException, so attach fails rather than the first tab change.
            pageNumberListener = (SendPageNumber) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Error in retrieving data. Please try again");
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                    "Exception - onAttach - ContainerFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Called after each child replacement with the tab index and page name.
     */
    interface SendPageNumber {
        void sendPageNumber(int position, String page);
    }
}
