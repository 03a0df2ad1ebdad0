/*
 * Shows one row per file name, each with a share button and a delete button, for files kept under
 * the app's internal files directory. Each bound row works out a subfolder from the file
 * extension, so the name alone locates the file. The share button checks that the file exists and
 * that the device is online before passing it to the share helper. The delete button asks for
 * confirmation, then removes the file and its name from the list. Exceptions during binding and in
 * each click are logged rather than thrown.
 */
package com.cc.ccdtdiagapp.ui.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;

import java.io.File;
import java.util.List;

public class ShareFileAdapter extends RecyclerView.Adapter<ShareFileAdapter.MyViewHolder> {
    /**
     * Kept as the caller's own reference, so deletions made here change the caller's list too; the
     * row count is read straight from it.
     */
    private List<String>  fileList;
    /**
     * The activity is used for the share intent and the confirmation dialog, while file paths and
     * connectivity use the application context.
     */
    private Activity context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView file;
        final TextView shareImg;
        final ImageView deleteImg;
        final LinearLayout linearLayout;

        MyViewHolder(View view) {
            super(view);
            file = view.findViewById(R.id.fileName);
            shareImg=view.findViewById(R.id.shareButton);
            deleteImg = view.findViewById(R.id.deleteButton);
            linearLayout=view.findViewById(R.id.cardLayout);
        }
    }

    public ShareFileAdapter(Activity context, List<String> fileList) {
        this.context = context;
        this.fileList = fileList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_fault, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        try {
            String fileName = fileList.get(position);
            holder.file.setText(fileName);

            // Rows alternate backgrounds: odd positions (1, 3, ...) get the darker color and even
            // positions the lighter one; the full refresh after a deletion recolors every row.
            if (position % 2 == 1) {
                holder.linearLayout.setBackgroundColor(Color.parseColor("#4D4F53"));
            }else{
                holder.linearLayout.setBackgroundColor(Color.parseColor("#ADAFAF"));
            }

            String relativePath = "";

            // Takes the suffix from the last dot, so "run.1.log" gives ".log"; a name with no dot
            // makes substring throw, which the outer catch logs, leaving the row with its text and
            // color but no click handlers.
            String extension = fileName.substring(fileName.lastIndexOf("."));

            // Each known extension maps to its own subfolder; any other extension leaves the path
            // empty.
            if (extension.equals(".json")) {
                relativePath = "/faultData/" + fileName;
            } else if (extension.equals(".log")) {
                relativePath = "/graph/log/" + fileName;
            } else if (extension.equals(".jpg")) {
                relativePath = "/graph/snapshots/" + fileName;
            }

            // Copied into a final local so that both click lambdas can capture it.
            String finalRelativePath = relativePath;

            holder.shareImg.setOnClickListener(view -> {
                Context con = CCDTDiagApp.getAppContext();
                try {
                    File sharedFile = new File(con.getFilesDir(), finalRelativePath);
                    // A missing file and a missing connection each produce a short centered toast
                    // instead of a share.
                    if (sharedFile.exists()) {
                        if (InternetUtility.checkInternetConnection(con)) {
                            InternetUtility.callShareIntent(context, sharedFile, "*/*");
                        } else
                            AppUtility.showToastAtCenter(R.string.sharingWithOutInternet, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                    } else {
                        AppUtility.showToastAtCenter(R.string.fileDoesNotExists, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                } catch (Exception e) {
                    FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onBindViewHolder(1) - ShareFileAdapter", CCDTDiagApp.getAppContext());
                }
            });

            holder.deleteImg.setOnClickListener(view -> {
                try {
                    Context con = CCDTDiagApp.getAppContext();
                    File sharedFile = new File(con.getFilesDir(), finalRelativePath);
                    // The dialog only asks; nothing is deleted until the positive button's handler
                    // runs.
                    new CCDTAlertDialog(context).builder()  .setTitle(context.getResources().getString(R.string.confirm_delete))
                            .setMessage(context.getResources().getString(R.string.delete_file_msg) + sharedFile.getName() +" ?")
                            .setNegativeBtnText("Cancel").setPositiveBtnBackground(R.color.red).setPositiveBtnText("Ok")
                            .isCancellable(true).setTitlebgcolor(R.color.red).setTitleIcon(R.drawable.deleteconfirm, CCDTAlertDialog.Icon.Visible)
                            .OnPositiveClicked(v -> {
                                try {
                                    sharedFile.delete();
                                    // Removes by value, the first equal name, not by position, so
                                    // the entry goes even if rows have shifted since binding;
                                    // notifyDataSetChanged then rebinds every row.
                                    fileList.remove(fileName);
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                    FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                                }
                            }).OnNegativeClicked(v -> {
                    }).build();
                } catch (Exception e) {
                    FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onBindViewHolder(2) - ShareFileAdapter", CCDTDiagApp.getAppContext());
                }
            });

        }catch(Exception e){
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception - onBindViewHolder - ShareFileAdapter",CCDTDiagApp.getAppContext());
        }
    }

    @Override
    public int getItemCount() {
        try {
            return fileList.size();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage()+FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception - getItemCount - ShareFileAdapter",CCDTDiagApp.getAppContext());
            // A null list makes size throw; the catch logs it and reports zero rows.
            return 0;
        }
    }
}
