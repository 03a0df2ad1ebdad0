/*
 * Builds a screen that lists saved files of one kind, chosen by the "shared_from" argument: graph
 * logs, graph snapshots or fault data. Each kind is read from its own folder under the internal
 * files directory through an extension filter. The names of the regular files found become the
 * list behind the share adapter. A global flag marks the page as open on create and is cleared on
 * close and on destroy. Closing pops the back stack and, for fault files only, reports the page
 * number from the arguments back to the host activity.
 */
package com.cc.ccdtdiagapp.ui.share;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class ShareFileFragment extends Fragment implements View.OnClickListener{
    private View view;

    /**
     * The host activity, cast in onAttach; used only when a fault-file listing is closed.
     */
    private SendPageNoAfterShare pageNoListener;
    /**
     * Holds the "shared_from" argument; onPause clears it unless SubHome.isAppPaused is set, and
     * once cleared, closeFragment no longer reports the page.
     */
    private String openedFrom;
    /**
     * Page number from the "page" argument, 0 when absent, handed back to the host after a fault
     * listing closes.
     */
    private int page;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_share, container, false);
        try {
            AppConstant.isSharePageOpened = true;

            ImageButton closeFragmentButton = view.findViewById(R.id.ib_close_window);
            RecyclerView recyclerView = view.findViewById(R.id.shareFileRecyclerView);
            TextView availableFilesTitle = view.findViewById(R.id.availFiles);

            closeFragmentButton.setOnClickListener(this);

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            File directory = null;
            List<String> fileList = new ArrayList<>();
            File[] files = null;
            Bundle bundle = this.getArguments();
            // Without arguments no folder is read and the list stays empty. A missing
            // "shared_from" makes equals throw; the catch logs it and the view is returned with no
            // adapter set.
            if (bundle != null) {
                bundle.getString("homepage");
                page = bundle.getInt("page", 0);
                openedFrom = bundle.getString("shared_from");
                if (openedFrom.equals("graph_log")) {
                    availableFilesTitle.setText(getResources().getString(R.string.available_graph_logs));

                    directory = new File(CCDTDiagApp.getAppContext().getFilesDir(),
                            "/graph/log/");

                    // listFiles returns null when the folder does not exist, and the check below
                    // treats that like an empty folder.
                    files = directory.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".log");
                        }
                    });

                } else if (openedFrom.equals("graph_snap")) {
                    availableFilesTitle.setText(getResources().getString(R.string.available_graph_snapshots));

                    directory = new File(CCDTDiagApp.getAppContext().getFilesDir(),
                            "/graph/snapshots/");

                    files = directory.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".jpg");
                        }
                    });

                } else if (openedFrom.equals("fault")) {
                    availableFilesTitle.setText(getResources().getString(R.string.available_fault_files));

                    directory = new File(CCDTDiagApp.getAppContext().getFilesDir(),
                            "/faultData/");

                    files = directory.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".json");
                        }
                    });

                }
            }

            // Only the regular files of the filtered listing are kept.
            if (files != null && files.length > 0) {
                // Only bare names are passed on; the adapter rebuilds each path from the
                // extension.
                for (File file : files) {
                    if (file.isFile())
                        fileList.add(file.getName());
                }
            }

            ShareFileAdapter shareFileAdapter = new ShareFileAdapter(getActivity(), fileList);
            recyclerView.setAdapter(shareFileAdapter);
            shareFileAdapter.notifyDataSetChanged();

        }catch (Exception e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception - oncreateview - ShareFileFragment",CCDTDiagApp.getAppContext());
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.ib_close_window) {
            closeFragment();
        }
    }

    private void closeFragment(){
        // Cleared here as well as in onDestroy, so the flag drops as soon as the user closes the
        // page.
        AppConstant.isSharePageOpened = false;
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        if (fm != null)
            fm.popBackStack();

        // Only the fault listing reports back, using the page value read in onCreateView.
        if(openedFrom.equals("fault")) {
            pageNoListener.sendPageNoAfterShare(page);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppConstant.isSharePageOpened = false;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casts the activity rather than the passed context. A host that does not implement
            // the interface has the failure logged and a new ClassCastException thrown, which
            // stops the attach.
            pageNoListener = (SendPageNoAfterShare) getActivity();
        }
        catch (ClassCastException e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception - onAttach - ShareFileFragment",CCDTDiagApp.getAppContext());
            throw new ClassCastException("Error in retrieving data. Please try again");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the source on an ordinary pause means a later close skips the page report.
        if(!SubHome.isAppPaused)
            openedFrom="";
    }

    /**
     * Implemented by the host activity to receive the page number after a fault-file listing
     * closes.
     */
    public interface SendPageNoAfterShare{
        void sendPageNoAfterShare(int pageNo);
    }


}
