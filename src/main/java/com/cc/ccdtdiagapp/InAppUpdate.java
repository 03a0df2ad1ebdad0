/*
 * Runs the Play Core in-app update flow for one activity. init creates the AppUpdateManager,
 * starts an immediate update flow when the store reports an update, and registers this object for
 * install-state events. resume, onStateUpdate and destroy all use that manager, so init must run
 * first; otherwise their calls fail and are only logged. currentType holds the type of the last
 * flow started and decides what resume checks. A finished download, found either by resume in
 * flexible mode or by onStateUpdate, shows a snackbar whose Restart action completes the update.
 * Each Play Core call is wrapped so that its failures go to FileWrite instead of to the caller.
 */
package com.cc.ccdtdiagapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

public class InAppUpdate implements InstallStateUpdatedListener{

    /**
     * Passed to startUpdateFlowForResult. activityResult reacts only to results with this code, so
     * the activity must forward its onActivityResult calls here.
     */
    private final int MY_REQUEST_CODE = 500;
    Activity parentActivity;
    /**
     * Starts as IMMEDIATE, so resume checks for an interrupted immediate update even before any
     * flow has been started.
     */
    private int currentType =AppUpdateType.IMMEDIATE;
    private AppUpdateManager appUpdateManager;
    private Task<AppUpdateInfo> appUpdateInfoTask;

    public InAppUpdate(Activity activity) {
        this.parentActivity = activity;
    }

    public void init(){
        try {
            appUpdateManager = AppUpdateManagerFactory.create(parentActivity);
            appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            // The check is asynchronous: this listener runs later, once the store answers, and no
            // failure listener is added.
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                if(appUpdateInfo.updateAvailability()
                        == UpdateAvailability.UPDATE_AVAILABLE){
                    startUpdate(appUpdateInfo,AppUpdateType.IMMEDIATE);
                }
            });
            appUpdateManager.registerListener(this);
        }catch (Exception e){
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File",
                    "Subscribe","Exception - init - InAppUpdate",CCDTDiagApp.getAppContext());
        }
    }

    private void startUpdate(AppUpdateInfo appUpdateInfo,int type){
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, type, parentActivity, MY_REQUEST_CODE);
        }catch (Exception e){
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File",
                    "Subscribe","Exception - startUpdate - InAppUpdate",CCDTDiagApp.getAppContext());
        }
        // Assigned after the attempt, so it changes even when starting the flow threw.
        currentType=type;
    }

    public void resume(){
        try {
            // Fetched again on each resume, so the listener sees the current download and update
            // state, not the one from init.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                if (currentType == AppUpdateType.FLEXIBLE) {
                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        flexibleUpdateDownloadCompleted();
                    }
                } else if (currentType == AppUpdateType.IMMEDIATE) {
                    // An immediate update that was started but left unfinished reports this state,
                    // so the flow is started again each time the activity resumes until the update
                    // completes.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE);
                    }
                }
            });
        }catch (Exception e){
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File",
                    "Subscribe","Exception - resume - InAppUpdate",CCDTDiagApp.getAppContext());
        }
    }

    @Override
    public void onStateUpdate(@NonNull InstallState state) {
        // Called for every install-state change, whatever currentType is; only DOWNLOADED is acted
        // on.
        if (state.installStatus() == InstallStatus.DOWNLOADED) flexibleUpdateDownloadCompleted();
    }

    public void activityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == MY_REQUEST_CODE) Log.i("Activity Result",""+resultCode);
    }

    private void flexibleUpdateDownloadCompleted(){
        try {
            // Needs a view with id connectLayout in the parent activity. LENGTH_INDEFINITE keeps
            // the bar on screen until the user taps Restart or the bar is replaced.
            Snackbar.make(parentActivity.findViewById(R.id.connectLayout), "An update has just" +
                    " been downloaded.", Snackbar.LENGTH_INDEFINITE).setAction("Restart",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // completeUpdate installs the downloaded update, which restarts the
                            // app.
                            appUpdateManager.completeUpdate();
                        }
                    }).setActionTextColor(Color.WHITE).show();
        }catch (Exception e){
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File",
                    "Subscribe","Exception - flexibleUpdateDownloadCompleted - InAppUpdate",CCDTDiagApp.getAppContext());
        }
    }

    public void destroy(){
        try {
            // Pairs with registerListener in init, so this object stops receiving install events
            // once the activity is gone.
            appUpdateManager.unregisterListener(this);
        }catch (Exception e){
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File",
                    "Subscribe","Exception - destroy - InAppUpdate",CCDTDiagApp.getAppContext());
        }
    }
}
