/*
 * Draws a GraphView chart of chosen device parameters, either live from LIVE_VIEW broadcasts or
 * replayed from a saved .log file. The choice is a JSON list of register numbers kept under the
 * GraphID preference. updateParams sends a subscribe request for that list, and each broadcast map
 * reaches addPoint, which builds the series lazily from the list and appends one point per series.
 * Logging writes the same values row by row through graphLog, and the History dialog passes a
 * chosen file through GraphDataManager into updateOffLineGraph, which uses the same series order.
 * Before each mode's button is marked active, cleanAllButtonStates clears all five buttons, and
 * the receiver is registered only between onResume and onPause.
 */
package com.cc.ccdtdiagapp.ui.graph;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.ContainerFragment;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.ui.share.ShareFileFragment;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.Dialog;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.parser.GSONTool;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GraphFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "GraphFragment";
    private Button btnLive, btnAddParams, btnLog, btnSnapshot, btnHistory;
    /**
     * True while the floating action menu is expanded; expandAndCollapseMenuIcon keeps it in step
     * with what rotateFab returns.
     */
    private boolean isRotate = false;
    /**
     * Fades from full to 0.8 opacity; it is started once on each mode button in initViews.
     */
    private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);
    /**
     * Guards setXAxisProps so the left edge of the live window is fixed only by the first sample
     * after a reset; btnLive clears it and setOfflineXAxisProps sets it.
     */
    private boolean isAxisSet = false;
    /**
     * Turns epoch-millisecond x values into clock labels, so 3723000 shows as 01:02:03 when the
     * zone is UTC.
     */
    private final SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    private GraphView graphView;
    private FloatingActionButton floatingActionButton;
    /**
     * A null value means "rebuild from GraphID on the next sample". Index i of this array matches
     * index i of graphSeriesArr.
     */
    private LineGraphSeries<DataPoint>[] lineGraphSeries;
    ArrayList configModels;
    private AlertDialog dialog;
    private GraphParamAdapter adapter;
    ListView listView;
    /**
     * Parameter names in series order, used by addPoint to look up each series' value in the
     * broadcast map.
     */
    ArrayList<String> graphSeriesArr;
    GraphLogger graphLog = new GraphLogger();
    boolean isLogging = false;
    private FloatingActionButton fabLog, fabSnap;
    /**
     * Time of the last accepted snapshot press, in elapsedRealtime milliseconds, used for the
     * one-second debounce.
     */
    private long mLastClickTime = 0;
    /**
     * Log file picked in the History dialog. updateOffLineGraph and the dialog's Share and Cancel
     * buttons reset it to an empty string so a later call does nothing with an old pick.
     */
    private String selectedOffLineGraphFileName;
    private AlertDialog historyDialog;
    /**
     * Set by getSelectedFile to tell the History handler whether a dialog was built and can be
     * shown.
     */
    private boolean isFileExist = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_graph, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("LIVE_VIEW");
        filter.addAction("ResponseFailure");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mGraphMessageReceiver, filter);
        // With no stored selection there is nothing to plot, so the code sends an unsubscribe
        // request and re-enables left scrolling. Otherwise it clears the series and resubscribes
        // with the stored registers.
        if (PrefManager.getConfigParams("GraphID", CCDTDiagApp.getAppContext()).isEmpty()) {
            AppUtility.sendUnsubscribeRequest();
            ((SubHome) getActivity()).leftScrollEnable();
        } else {
            updateParams();
        }
        // A snapshot left active when the fragment was paused is turned back into the Live state.
        if (btnSnapshot.isActivated()) {
            btnSnapshot.setActivated(false);
            btnLive.setActivated(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mGraphMessageReceiver);
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                // Live brings back the buttons that History hides and resets the axis flag, so the
                // next sample starts a fresh time window. updateParams then drops the old series
                // and resubscribes.
                case R.id.btnLive:
                    cleanAllButtonStates();
                    view.setActivated(true);
                    btnLog.setVisibility(View.VISIBLE);
                    btnSnapshot.setVisibility(View.VISIBLE);
                    btnAddParams.setVisibility(View.VISIBLE);
                    btnLog.setClickable(true);
                    btnSnapshot.setClickable(true);
                    isAxisSet = false;
                    updateParams();
                    break;
                // The parameter dialog is built once in initiateDialog; here it is only shown.
                case R.id.btnAddParams:
                    cleanAllButtonStates();
                    view.setActivated(true);
                    dialog.show();
                    break;
                case R.id.btnLog:
                    // Logging needs a stored selection, because the header row and every data row
                    // follow its order.
                    if (!PrefManager.getConfigParams("GraphID", CCDTDiagApp.getAppContext()).isEmpty()) {
                        cleanAllButtonStates();
                        view.setActivated(true);
                        // Each press toggles logging. Starting a log opens a new file whose first
                        // line lists the selected registers in the order each row writes their values.
                        isLogging = !isLogging;
                        if (isLogging) {
                            btnLive.setActivated(true);
                            // Each start creates a new file, so toggling off and on gives two
                            // separate logs.
                            graphLog.CreateNewFile();
                            Type listType = new TypeToken<List<Integer>>() {
                            }.getType();
                            // The stored JSON is turned into register numbers, mapped to parameter
                            // names and back to registers, so the header lists registers in the
                            // same order that updateLatestSeries gives the series.
                            ArrayList graphNames = new Gson().fromJson(PrefManager.getConfigParams("GraphID", CCDTDiagApp.getAppContext()), listType);
                            graphLog.Log("\n" + AppUtility.getRegisterValueUsingParamName(getActivity(), AppUtility.getParamNameUsingRegisterValue(graphNames)));
                        } else {
                            // Stopping only clears the flag. addPoint checks isLogging before each
                            // write, so no more rows are added.
                            btnLog.setActivated(false);
                            btnLive.setActivated(true);
                        }
                    } else {
                        AppUtility.showToastAtCenter(R.string.no_graph_details, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                        btnLog.setActivated(false);
                        btnLive.setActivated(true);
                    }
                    break;
                case R.id.btnSnapshot:
                    if (!PrefManager.getConfigParams("GraphID", CCDTDiagApp.getAppContext()).isEmpty()) {
                        cleanAllButtonStates();
                        view.setActivated(true);
                        // A second press within 1000 ms of the last accepted one returns early,
                        // after the button states have already changed. Without this check a
                        // double tap would save and share twice.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        snapshot();
                        btnSnapshot.setActivated(false);
                        // After the image is shared, Live is pressed again, which clears the chart
                        // and resubscribes.
                        btnLive.callOnClick();
                    } else
                        AppUtility.showToastAtCenter(R.string.no_graph_details, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                    break;
                // The plus button opens or closes the small menu holding the log-list and
                // snapshot-list buttons.
                case R.id.fab_plus_graph:
                    expandAndCollapseMenuIcon();
                    break;
                case R.id.fab_log_graph:
                    // Both menu buttons open the same ShareFileFragment and differ only in the
                    // shared_from value, which is graph_log or graph_snap.
                    loadFragment(new ShareFileFragment(), R.id.graphFragment, "Graph_list", true, "graph_log");
                    break;
                case R.id.fab_snap_graph:
                    loadFragment(new ShareFileFragment(), R.id.graphFragment, "Graph_list", true, "graph_snap");
                    break;
                // History clears the chart, stops logging and hides the live-only buttons before
                // the file list is built. If no log exists, the code falls back to Live with a
                // toast.
                case R.id.btnHistory:
                    cleanAllButtonStates();
                    view.setActivated(true);
                    graphView.removeAllSeries();
                    isLogging = false;
                    btnLog.setClickable(false);
                    btnLog.setVisibility(View.INVISIBLE);
                    btnSnapshot.setClickable(false);
                    btnSnapshot.setVisibility(View.INVISIBLE);
                    btnAddParams.setVisibility(View.INVISIBLE);
                    getSelectedFile();
                    if (isFileExist)
                        historyDialog.show();
                    else {
                        AppUtility.showToastAtCenter(R.string.no_historic_file_to_select, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                        btnLive.callOnClick();
                        btnLive.setActivated(true);
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception thrown by a click is caught here and written through FileWrite.Log,
            // tagged with the method name, so a failed action does not leave the handler.
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe"
                    , "Exception - onClick - GraphFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Runs last in initViews, after the dialog and graph are set up, and gives the plus, log and
     * snapshot floating buttons this fragment as their listener.
     */
    private void initFabButtons(View view) {
        try {
            floatingActionButton = view.findViewById(R.id.fab_plus_graph);
            floatingActionButton.setOnClickListener(this);
            fabLog = view.findViewById(R.id.fab_log_graph);
            fabLog.setOnClickListener(this);
            fabSnap = view.findViewById(R.id.fab_snap_graph);
            fabSnap.setOnClickListener(this);
            Dialog.init(fabLog);
            Dialog.init(fabSnap);
            // If the view is rebuilt while the menu flag is still true, this toggle calls
            // rotateFab with false, asking it to collapse the menu to match the new view.
            if (isRotate) {
                expandAndCollapseMenuIcon();
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe"
                    , "Exception - initFabButtons - GraphFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * The open state is taken from rotateFab's return value, and the two menu buttons are shown or
     * hidden to match it.
     */
    private void expandAndCollapseMenuIcon() {
        isRotate = Dialog.rotateFab(floatingActionButton, !isRotate);
        if (isRotate) {
            Dialog.showIn(fabSnap);
            Dialog.showIn(fabLog);
        } else {
            Dialog.showOut(fabSnap);
            Dialog.showOut(fabLog);
        }
    }

    /**
     * Every mode click calls this first and then activates only its own button, so at most that
     * one button ends up marked active by the click.
     */
    private void cleanAllButtonStates() {
        btnLive.setActivated(false);
        btnAddParams.setActivated(false);
        btnLog.setActivated(false);
        btnSnapshot.setActivated(false);
        btnHistory.setActivated(false);
    }

    /**
     * Finds the graph and the five mode buttons, wires them to onClick and starts the fade
     * animation on each.
     */
    private void initViews(View view) {
        try {
            graphView = view.findViewById(R.id.graph);
            btnLive = view.findViewById(R.id.btnLive);
            // Live is the starting mode, so its button begins active.
            btnLive.setActivated(true);
            btnAddParams = view.findViewById(R.id.btnAddParams);
            btnLog = view.findViewById(R.id.btnLog);
            btnSnapshot = view.findViewById(R.id.btnSnapshot);
            btnHistory = view.findViewById(R.id.btnHistory);
            btnLive.setOnClickListener(this);
            btnLive.startAnimation(buttonClick);
            btnAddParams.setOnClickListener(this);
            btnAddParams.startAnimation(buttonClick);
            btnLog.setOnClickListener(this);
            btnLog.startAnimation(buttonClick);
            btnSnapshot.setOnClickListener(this);
            btnSnapshot.startAnimation(buttonClick);
            btnHistory.setOnClickListener(this);
            btnHistory.startAnimation(buttonClick);
            tfLight = Typeface.createFromAsset(CCDTDiagApp.getAppContext().getAssets(), "OpenSans-Light.ttf");
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe"
                    , "Exception - initViews - GraphFragment", CCDTDiagApp.getAppContext());
        }
        // These three calls sit outside the try so they still run if a lookup above throws; each
        // one has its own catch.
        initGraph();
        initiateDialog();
        initFabButtons(view);
    }

    /**
     * Sets up the legend, the viewport and the x-axis label format once per view.
     */
    private void initGraph() {
        try {
            graphView.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.TOP);
            graphView.getLegendRenderer().setVisible(false);

            Viewport viewport = graphView.getViewport();
            viewport.setScalable(true); // enables horizontal zooming and scrolling
            viewport.setScrollable(true); // enables horizontal scrolling
            // Manual x bounds let setXAxisProps and setOfflineXAxisProps set the visible time
            // window instead of letting GraphView fit it to the data.
            viewport.setXAxisBoundsManual(true);
            graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                @Override
                public String formatLabel(double value, boolean isValueX) {
                    if (isValueX) {
                        long millis = new Double(value).longValue(); // x values are epoch milliseconds
                        return mFormat.format(millis);
                    } else {
                        // Y values keep GraphView's default numeric labels.
                        return super.formatLabel(value, false);
                    }
                }
            });
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe"
                    , "Exception - initGraph - GraphFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Series i takes colors[i]. The same five colours repeat, so a sixth series would get the
     * first colour again.
     */
    private final int[] colors = new int[]{
            Color.rgb(137, 230, 81),
            Color.rgb(240, 240, 30),
            Color.rgb(89, 199, 250),
            Color.rgb(250, 104, 104),
            Color.rgb(255, 0, 255),
            Color.rgb(137, 230, 81),
            Color.rgb(240, 240, 30),
            Color.rgb(89, 199, 250),
            Color.rgb(250, 104, 104),
            Color.rgb(255, 0, 255),
            Color.rgb(137, 230, 81),
            Color.rgb(240, 240, 30),
            Color.rgb(89, 199, 250),
            Color.rgb(250, 104, 104),
            Color.rgb(255, 0, 255),
            Color.rgb(137, 230, 81),
            Color.rgb(240, 240, 30),
            Color.rgb(89, 199, 250),
            Color.rgb(250, 104, 104),
            Color.rgb(255, 0, 255),
            Color.rgb(137, 230, 81),
            Color.rgb(240, 240, 30),
            Color.rgb(89, 199, 250),
            Color.rgb(250, 104, 104),
            Color.rgb(255, 0, 255),
            Color.rgb(137, 230, 81),
            Color.rgb(240, 240, 30),
            Color.rgb(89, 199, 250),
            Color.rgb(250, 104, 104),
            Color.rgb(255, 0, 255),
    };

    /**
     * Reads the GraphID preference as a JSON array of register numbers; for example the text
     * [40,41] gives the list 40, 41.
     */
    private ArrayList<Integer> getLiveParamIds() {
        Type listType = new TypeToken<List<Integer>>() {
        }.getType();
        return new Gson().fromJson(PrefManager.getConfigParams("GraphID", CCDTDiagApp.getAppContext()), listType);
    }

    /**
     * Builds one series per parameter name, in the order getParamNameUsingRegisterValue gives.
     * addPoint matches values to them by name; updateOffLineGraph indexes them by that order, which
     * is also the order addPoint logs them in. With a null or empty name list, no
     * series are built and lineGraphSeries is left unchanged.
     */
    private void updateLatestSeries(ArrayList<Integer> paramIds) {
        // The names come back in the order that the lookup of the register list returns them.
        try {
            graphSeriesArr = AppUtility.getParamNameUsingRegisterValue(paramIds);
            if (graphSeriesArr != null && graphSeriesArr.size() > 0) {
                // The legend is shown only once at least one titled series exists.
                graphView.getLegendRenderer().setVisible(true);
                graphView.getLegendRenderer().setPadding(20);
                lineGraphSeries = new LineGraphSeries[graphSeriesArr.size()];
                for (int i = 0; i < graphSeriesArr.size(); i++) {
                    lineGraphSeries[i] = new LineGraphSeries<>();
                    lineGraphSeries[i].setTitle(graphSeriesArr.get(i).toString());
                    lineGraphSeries[i].setColor(colors[i]);
                    lineGraphSeries[i].setDrawDataPoints(true);
                    lineGraphSeries[i].setDataPointsRadius(5);
                    lineGraphSeries[i].setThickness(1);
                    graphView.addSeries(lineGraphSeries[i]);
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe"
                    , "Exception - updateLatestSeries - GraphFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * The left edge is set once per live session, while the right edge moves to the current time
     * on every sample. A session started 60 seconds ago therefore shows a 60-second window that
     * keeps widening.
     */
    private void setXAxisProps() {
        if (!isAxisSet) {
            isAxisSet = true;
            graphView.getViewport().setMinX(System.currentTimeMillis());
        }
        // The Timestamp and Calendar steps give back the same millisecond value they started from.
        long currentTimeInMillis = System.currentTimeMillis();
        Timestamp maxX = new Timestamp(currentTimeInMillis);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(maxX.getTime());
        graphView.getViewport().setMaxX(calendar.getTime().getTime());
    }

    /**
     * Frames the replay from the first to the last logged time. Setting isAxisSet also stops
     * setXAxisProps from moving the left edge until Live clears the flag.
     */
    private void setOfflineXAxisProps(double firstKey, double lastKey) {
        isAxisSet = true;
        graphView.getViewport().setMinX(firstKey);
        Timestamp maxX = new Timestamp((long) lastKey);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(maxX.getTime());
        graphView.getViewport().setMaxX(calendar.getTime().getTime());
    }

    /**
     * Lazily builds the series on the first sample after updateParams cleared them. A sample is
     * plotted only when the map holds exactly one entry per series; any other size is dropped
     * whole. Entries are matched to series by the series' parameter name.
     */
    private void addPoint(HashMap<String, GraphDataObject> dataMap) {
        if (lineGraphSeries == null)
            updateLatestSeries(getLiveParamIds());
        // The axis moves to the current time even when the sample is dropped below.
        setXAxisProps();
        if (lineGraphSeries != null && dataMap != null) {
            if (dataMap.size() == lineGraphSeries.length) {
                // Each row starts on a new line, and each value that follows is written with a
                // trailing space.
                if (isLogging)
                    graphLog.Log("\n");
                // The sample time comes from whichever entry the map's key order gives first, and
                // that one time is used for every series of the sample.
                double sampleTime = Long.parseLong(dataMap.get(dataMap.keySet().toArray()[0].toString()).getObjTimeStamp());
                double tmpVal = 0;
                for (int j = 0; j < dataMap.size(); j++) {
                    tmpVal = dataMap.get(graphSeriesArr.get(j)).getGraphValues();
                    // Rounds to two decimals, so 3.14159 becomes round(314.159), which is 314, and
                    // then 3.14.
                    tmpVal = (Math.round(tmpVal * 100.0)) / 100.0;
                    // The point is added without scrolling, and GraphView keeps at most 300 points
                    // per series, so older points drop off the left.
                    lineGraphSeries[j].appendData(new DataPoint(sampleTime, tmpVal), false, 300);
                    if (isLogging)
                        graphLog.Log(tmpVal + " ");
                    graphView.invalidate();
                }
                if (isLogging)
                    graphLog.Log(" {" + String.format("%.0f", sampleTime) + "}");
            }
        }
    }

    /**
     * Sharing happens only if saveImage returned a name; it returns an empty name when saving
     * fails.
     */
    private void snapshot() {
        String savedImageName = saveImage(graphView.takeSnapshot());
        if (!savedImageName.isEmpty())
            send(savedImageName);
    }

    private String saveImage(Bitmap image) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yy_HH_mm_ss");
        // The name is precise only to the second, so two saves within one second would map to the
        // same file.
        String imageFileName = "CCDT_Graph_" + dateFormat.format(new Date(System.currentTimeMillis())) + ".jpg";
        File file;

        try {
            File filePath = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/graph/snapshots/");
            // Creates the snapshots folder under the app's private files directory if it is
            // missing.
            filePath.mkdirs();
            file = new File(filePath, imageFileName);

            // An older file with the same name is removed, and the new image takes its place.
            if (file.exists())
                file.delete();
            // Try-with-resources closes the stream even if compress throws. The JPEG is written at
            // quality 90.
            try (OutputStream outputStream = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.flush();
            }
            Toast.makeText(CCDTDiagApp.getAppContext(), "Saved Successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()));
            // An empty name tells snapshot that nothing was saved.
            imageFileName = "";
            Toast.makeText(CCDTDiagApp.getAppContext(), "Save UnSuccessful", Toast.LENGTH_SHORT).show();
        }
        return imageFileName;
    }

    /**
     * Rebuilds the snapshot path from the saved name and hands it to the share intent along with
     * its MIME type.
     */
    public void send(String savedImageName) {
        File shareFile;
        try {
            File filePath = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/graph/snapshots/");
            shareFile = new File(filePath.getPath() + "/" + savedImageName);
            // The type comes from the text after the last dot, so jpg maps to image/jpeg through
            // MimeTypeMap.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(shareFile.getName().substring(shareFile.getName().lastIndexOf(".") + 1));
            InternetUtility.callShareIntent(requireActivity(), shareFile, mimeType);
        } catch (Exception ex) {
            Toast.makeText(CCDTDiagApp.getAppContext(), "Share UnSuccessful", Toast.LENGTH_SHORT).show();
            Log.e(TAG, ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()));
        }
    }

    /**
     * Fills configModels with every parameter of the group whose Register is in the GraphID list
     * of AppConstant.hmParameterID and whose Type is uint, float or sint. If parsing fails part
     * way, the exception is logged and the list keeps the entries added so far.
     */
    public void GroupTypes(String jsonFile, String MainKey, String subKey, String groupName) {
        try {
            String jsonString = "";
            int cacheReg = 0;
            JsonParser jsonparser;
            JsonObject ccdt;
            String convertedString;
            JsonElement jsonElement;
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            jsonString = FileWrite.loadJSONFromAssetCommon(jsonFile);
            // Register numbers are compared by parsing each entry's text, so the list may hold
            // either numbers or numeric strings.
            ArrayList graphRegisters = AppConstant.hmParameterID.get("GraphID");
            if (jsonString != null) {
                jsonparser = new JsonParser();
                ccdt = (JsonObject) jsonparser.parse(jsonString);
                if (!ccdt.isJsonNull()) {
                    // GSONTool picks the group from the asset JSON, and the result is serialized
                    // and parsed again so it can be read as a JsonObject of parameters.
                    convertedString = gson.toJson(GSONTool.Parse(ccdt, MainKey, subKey, groupName));
                    if (convertedString != null) {
                        jsonElement = jsonparser.parse(convertedString);
                        if (!jsonElement.isJsonNull()) {
                            ccdt = jsonElement.getAsJsonObject();
                            if (!ccdt.isJsonNull()) {
                                // Walk each parameter of the group as a key and value pair
                                for (Map.Entry<String, JsonElement> entry : ccdt.entrySet()) {
                                    String key = entry.getKey(); // Parameter name
                                    JsonElement val = entry.getValue(); // Parameter details
                                    // Gets a reg value
                                    cacheReg = val.getAsJsonObject().get("Register").getAsInt();
                                    for (int reg = 0; reg < graphRegisters.size(); reg++) {
                                        // For example, Register 40 with Type float, when 40 is in
                                        // the list, adds that parameter name unchecked.
                                        if (Integer.parseInt(graphRegisters.get(reg).toString()) == cacheReg) {
                                            if (val.getAsJsonObject().get("Type").getAsString().equals("uint")) {
                                                configModels.add(new GraphParamModel(key, false));    //Adding objects to the List
                                            }
                                            if (val.getAsJsonObject().get("Type").getAsString().equals("float")) {
                                                configModels.add(new GraphParamModel(key, false));    //Adding objects to the List
                                            }
                                            if (val.getAsJsonObject().get("Type").getAsString().equals("sint")) {
                                                configModels.add(new GraphParamModel(key, false));    //Adding objects to the List
                                            }
                                            // Stops at the first matching register, so each
                                            // parameter is added at most once.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe"
                    , "Exception - GroupTypes - GraphFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Builds the parameter picker once per view from the subscribe-data asset. Its list is filled
     * by GroupTypes before the adapter wraps it.
     */
    public void initiateDialog() {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            View view = getLayoutInflater().inflate(R.layout.configpopup, null);
            alertDialog.setView(view);
            dialog = alertDialog.create();
            // The dialog cannot be cancelled, so only the Cancel and Done buttons close it and
            // reset the button states.
            dialog.setCancelable(false);
            configModels = new ArrayList<GraphParamModel>();
            GroupTypes("CCDT_SubscribeData.json", "CCDT", "DataID", "subscribedata");
            adapter = new GraphParamAdapter(configModels, getActivity());
            listView = view.findViewById(R.id.listView);
            listView.setAdapter(adapter);

            Button btnDone = view.findViewById(R.id.button);
            Button btnCancel = view.findViewById(R.id.select_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checked names are cleared so the next opening starts empty.
                    adapter.getCheckedItems().clear();
                    dialog.dismiss();
                    btnAddParams.setActivated(false);
                    btnLive.setActivated(true);
                }
            });
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> list = adapter.getCheckedItems();
                    // One to five choices are accepted. With six checked, a toast is shown, and
                    // the dialog stays open with its checks kept.
                    if (list.size() > 0) {
                        if (list.size() > 5) {
                            AppUtility.showToastAtCenter(R.string.max_allowed, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                        } else {
                            // The chosen names are stored as register numbers under GraphID, and
                            // pressing Live then subscribes to the new set.
                            PrefManager.setConfigParams("GraphID", AppUtility.getRegisterValueUsingParamName(getActivity(), list), CCDTDiagApp.getAppContext());
                            adapter.getCheckedItems().clear();
                            dialog.dismiss();
                            btnAddParams.setActivated(false);
                            btnLive.setActivated(true);
                            btnLive.callOnClick();
                        }
                    } else {
                        AppUtility.showToastAtCenter(R.string.select_atleast_one, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                }
            });
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe"
                    , "Exception - initiateDialog - GraphFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Drops every series and nulls the array, so the next LIVE_VIEW sample rebuilds them from the
     * current GraphID list.
     */
    private void updateParams() {
        graphView.removeAllSeries();
        lineGraphSeries = null;
        // Sets up a subscribe request for the GraphID registers at AppConstant.PERIODICITY, and
        // the next line sends it.
        RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "GraphID", AppConstant.PERIODICITY);
        AppUtility.sendRequestToService(getContext());
    }

    /**
     * Replays the selected log onto the chart. The History click has already removed the old
     * series and stopped logging.
     */
    private void updateOffLineGraph() {
        if (!selectedOffLineGraphFileName.isEmpty()) {

            lineGraphSeries = null;
            // The returned map holds dataMap, which is timestamp text in file order mapped to one
            // value per series, and paramsId, the registers from the file's header.
            HashMap<String, Object> hmGraphDataObjHashMap = GraphDataManager.prepareHashMapForOfflineGraphViewData(selectedOffLineGraphFileName);
            isLogging = false;
            if (hmGraphDataObjHashMap != null) {
                LinkedHashMap<String, ArrayList<Float>> linkedHashMap = (LinkedHashMap<String, ArrayList<Float>>) hmGraphDataObjHashMap.get("dataMap");
                ArrayList<Integer> paramIds = (ArrayList<Integer>) hmGraphDataObjHashMap.get("paramsId");
                updateLatestSeries(paramIds);
                // Registers that name no parameter of the layout build no series, and nothing is drawn.
                if (linkedHashMap.size() > 0 && lineGraphSeries != null) {
                    // The first and last keys frame the x-axis, which relies on the rows being
                    // stored in time order.
                    setOfflineXAxisProps(Long.parseLong(linkedHashMap.keySet().toArray()[0].toString()), Long.parseLong(linkedHashMap.keySet().toArray()[linkedHashMap.size() - 1].toString()));
                    for (Map.Entry<String, ArrayList<Float>> entry : linkedHashMap.entrySet()) {
                        String key = entry.getKey();
                        ArrayList<Float> values = entry.getValue();
                        for (int j = 0; j < lineGraphSeries.length; j++) {
                            // Value j of each row goes to series j, following the order in which
                            // addPoint writes a row.
                            lineGraphSeries[j].appendData(new DataPoint(Long.parseLong(key), values.get(j)), false, 300);
                            graphView.invalidate();
                        }
                    }
                }
            }
            // Clearing the name means a repeated call draws nothing until a new file is picked.
            selectedOffLineGraphFileName = "";
        }
    }

    /**
     * Lists the saved logs and builds, but does not show, the History dialog. isFileExist records
     * whether one was built.
     */
    private void getSelectedFile() {

        File filePath = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/graph/log/");
        // The .log filter only decides whether any log exists. The list shown below holds every
        // regular file in the folder.
        File[] files = filePath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".log");
            }
        });
        ArrayList<String> fileNameList = new ArrayList<String>();
        if (files != null && files.length > 0) {
            File[] allFiles = filePath.listFiles();
            for (File file : allFiles) {
                if (file.isFile()) {
                    fileNameList.add(file.getName());
                }
            }
            final String[] fileNames = fileNameList.toArray(new String[fileNameList.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.alert_graph_offline_files);
            // Matches the preselected index 0, so pressing Done without tapping a file opens the
            // first one.
            selectedOffLineGraphFileName = fileNames[0];
            builder.setSingleChoiceItems(fileNames, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    selectedOffLineGraphFileName = fileNames[which];
                }
            });
            builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The unsubscribe request is sent before the chosen file is drawn.
                    AppUtility.sendUnsubscribeRequest();
                    dialog.dismiss();
                    updateOffLineGraph();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    selectedOffLineGraphFileName = "";
                    dialog.dismiss();
                    btnLive.callOnClick();
                    btnLive.setActivated(true);
                }
            });
            builder.setNeutralButton("Share", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The picked log is shared as plain text, and the chart then goes back to
                    // Live.
                    File shareFile = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/graph/log/" + selectedOffLineGraphFileName);
                    InternetUtility.callShareIntent(requireActivity(), shareFile, "text/plain");
                    selectedOffLineGraphFileName = "";
                    dialog.dismiss();
                    btnLive.callOnClick();
                    btnLive.setActivated(true);
                }
            });
            historyDialog = builder.create();
            // Only the three buttons close the dialog, so the Live or replay state is always
            // restored.
            historyDialog.setCanceledOnTouchOutside(false);
            isFileExist = true;
        } else
            isFileExist = false;
    }

    /**
     * Handles LIVE_VIEW samples and ResponseFailure replies from local broadcasts registered in
     * onResume.
     */
    private final BroadcastReceiver mGraphMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case "LIVE_VIEW":
                        // The extra is a map from parameter name to its sampled object, the shape
                        // addPoint matches against graphSeriesArr.
                        HashMap<String, GraphDataObject> hmResponseTemp = (HashMap<String, GraphDataObject>) intent.getSerializableExtra("responseBytes");
                        addPoint(hmResponseTemp);
                        // After a reply or a failure, left scrolling is enabled again unless the
                        // activity reports that its buttons are still clickable.
                        if (!((SubHome) getActivity()).checkForClickableOfButtons())
                            ((SubHome) getActivity()).leftScrollEnable();
                        break;
                    case "ResponseFailure":
                        if (!((SubHome) getActivity()).checkForClickableOfButtons())
                            ((SubHome) getActivity()).leftScrollEnable();
                        break;
                }
            } catch (Exception e) {
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe",
                        "Exception - mGraphMessageReceiver - GraphFragment", CCDTDiagApp.getAppContext());
            }
        }
    };

    /**
     * Adds the fragment over the given container with a tag, passing shared_from in its arguments.
     */
    private void loadFragment(Fragment fragment, int container, String tag, boolean toAddBackStack, String sharedFrom) {
        Bundle bundle = new Bundle();
        bundle.putString("shared_from", sharedFrom);
        fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(container, fragment, tag);
        fragmentTransaction.hide(new ContainerFragment());
        // With the back-stack entry, Back removes the added fragment and shows the graph again.
        if (toAddBackStack)
            fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    /**
     * Set in initViews from the OpenSans-Light asset.
     */
    protected Typeface tfLight;
}
