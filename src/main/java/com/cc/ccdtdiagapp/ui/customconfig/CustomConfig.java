/*
 * Lets the user build a list of parameter names by long-press dragging them from a searchable
 * source list into a target list, and subscribes to periodic values for those names. onCreateView
 * loads the names from CustomConfigManager, builds both adapters and restores the list saved as
 * JSON under "CustomConfigParam". onResume registers a receiver and calls
 * getValuesForSelectedParams, which converts the names to request parameters and sends a subscribe
 * request. Each "CustomConfigId" broadcast is passed to updateCustomConfigData, which rebuilds the
 * target list as "name:\nvalue" rows. The long-click listeners record the drag direction and row
 * index in fields that MyDragEventListener reads on drop. onPause unsubscribes and unregisters the
 * receiver.
 */
package com.cc.ccdtdiagapp.ui.customconfig;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CustomConfig extends Fragment implements View.OnClickListener {

    /**
     * Root view inflated in onCreateView; the search watcher looks up the source list through it
     * again.
     */
    View view;
    /**
     * Full, unfiltered parameter names. The search watcher matches against this array rather than
     * the adapter's current contents.
     */
    private String[] datasetvalues;
    private LinearLayout layoutleft;
    private EditText txt_search;
    private ListView listSource;
    private ListView listTarget;
    private LinearLayout targetLayout;
    /**
     * Backing list of droppedAdapter, so both the adapter and direct edits change this same list.
     * It holds bare names after a restore or a drop, and "name:\nvalue" strings after a data
     * update.
     */
    private List<String> droppedList  = new ArrayList<>();
    /**
     * Row positions captured at long-click time and read later, on ACTION_DROP: sourceindex for
     * the source list, destIndex for the target list.
     */
    private int sourceindex, destIndex;
    private ArrayAdapter<String> droppedAdapter;
    private CustomConfigManager customConfigManager;
    private ArrayAdapter<String> sourceAdapter;
    private ImageButton btnConfigGet;
    private ImageButton btnGetClear;
    /**
     * One listener instance is attached to all four drop areas, so it sees every drop whatever
     * panel it lands on.
     */
    private MyDragEventListener myDragEventListener = new MyDragEventListener();
    /**
     * True when the current drag started in the target list and false when it started in the
     * source list. It decides whether a drop removes or adds a row.
     */
    private boolean swipeleft = true;
    /**
     * Removal mode flag. Confirming the Clear dialog sets it, and getValuesForSelectedParams
     * resets it.
     */
    private boolean isClearAdded = false;
    private String droppedItem = null;
    ArrayList<Object> droppedListTostore = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_custom_config,container,false);
        listSource = view.findViewById(R.id.lv_treeviewlist);
        targetLayout = view.findViewById(R.id.targetlayout);
        layoutleft = view.findViewById(R.id.layoutleft);
        txt_search = view.findViewById(R.id.txt_search);
        txt_search.setTextColor(Color.WHITE);
        listTarget = view.findViewById(R.id.targetlist);
        btnConfigGet = view.findViewById(R.id.imgbtnGet);
        btnConfigGet.setOnClickListener(this);
        btnGetClear = view.findViewById(R.id.imgbtnClear);
        btnGetClear.setOnClickListener(this);
        customConfigManager = CustomConfigManager.getCustomConfigManager(getContext());
        // datasetvalues must be loaded before setAdapterAndTextFilter runs, because the source
        // adapter and the search filter both read it.
        datasetvalues = customConfigManager.getSubscribeParams();
        listSource.setOnItemLongClickListener(listSourceItemLongClickListener);
        setAdapterAndTextFilter();
        // setDragAndDrop restores the saved names into droppedList and binds droppedAdapter, so
        // the target list is filled before the first onResume subscribes.
        setDragAndDrop();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SubHome)getActivity()).leftScrollEnable();
        // Listens for data responses ("CustomConfigId") and failures ("ResponseFailure") only
        // while the fragment is resumed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CustomConfigId");
        intentFilter.addAction("ResponseFailure");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mCustomConfigMessageReceiver,intentFilter);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Resubscribes on every resume, because onPause always sends an unsubscribe.
        getValuesForSelectedParams();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic data before the receiver is removed, so no responses arrive while the
        // fragment is paused.
        AppUtility.sendUnsubscribeRequest();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mCustomConfigMessageReceiver);
    }

    /** Creating adapter for data. Setting text color, the search filter and the clear-all long click.
     * */
    private void setAdapterAndTextFilter(){
        // If super.getView throws, the exception is logged and tv is returned as whatever it held
        // at that point.
        sourceAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, datasetvalues) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View tv = null;
                try {
                    tv = super.getView(position, convertView, parent);
                    ((TextView) tv.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
                } catch (Exception e) {
                    FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                }
                return tv;
            }
        };
        listSource.setAdapter(sourceAdapter);
        txt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                try {
                    // When user changed the Text
                    String text = s.toString().trim();
                    // The current adapter filters first. The block below may then swap in a new
                    // adapter built from substring matches.
                    sourceAdapter.getFilter().filter(text);
                    sourceAdapter.notifyDataSetChanged();
                    // Matching is case-insensitive and by substring over the full name list. For
                    // example, "spd" matches "Engine Spd".
                    Vector<String> vector = new Vector<>();
                    for (int i = 0; i < datasetvalues.length; i++) {
                        if (datasetvalues[i].toLowerCase().contains(text.toLowerCase())) {
                            vector.add(datasetvalues[i]);
                        }
                    }

                    // A new adapter is built only when at least one name matches. With no match,
                    // the list keeps the earlier adapter and its own filter result.
                    if (vector.size() > 0) {
                        String[] array = new String[vector.size()];
                        for (int i = 0; i < vector.size(); i++) {
                            array[i] = vector.get(i);
                        }
                        listSource = view.findViewById(R.id.lv_treeviewlist);
                        // sourceAdapter is reassigned so that the drop handler's
                        // sourceAdapter.getItem(sourceindex) reads positions in the filtered list
                        // now shown.
                        sourceAdapter =
                                new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, array) {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        View tv = super.getView(position, convertView, parent);

                                        ((TextView) tv.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
                                        return tv;
                                    }

                                };
                        listSource.setAdapter(sourceAdapter);
                    }

                    sourceAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    Log.e("CCDT :: ", "Exception -->" + e);
                }
            }
        });
        btnGetClear.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With nothing in the target list, only a toast is shown and no dialog opens.
                if(droppedList.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.alert_delete_all_title);
                    builder.setMessage(R.string.alert_delete_all_msg);
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });

                    builder.setPositiveButton("Clear All", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Clear All unsubscribes, empties the target list and deletes the
                            // stored names. The next restore in setDragAndDrop then finds nothing
                            // to load.
                            AppUtility.sendUnsubscribeRequest();
                            droppedList.clear();
                            droppedAdapter.notifyDataSetChanged();
                            PrefManager.RemoveAllConfigparams("CustomConfigParam", CCDTDiagApp.getAppContext());
                        }
                    });
                    builder.show();
                }
                else{
                    AppUtility.showToastAtCenter(R.string.no_items_to_delete, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                }
                return true;
            }
        });
    }

    /** Restoring the stored parameters and adding the selected rows(drag) into the targetlist.
     * */
    private void setDragAndDrop(){
        listTarget.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Marks a drag that starts in the target list. The drop handler removes the row
                // only if removal mode is on.
                swipeleft = true;
                txt_search.setVisibility(View.INVISIBLE);
                destIndex = i;
                ClipData.Item item = new ClipData.Item(droppedList.get(i));
                String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                // The clip label is the row view's tag. The clip itself carries the row text as
                // plain text, which ACTION_DRAG_STARTED requires.
                ClipData dragData = new ClipData((CharSequence) view.getTag(), clipDescription, item);
                view.startDrag(dragData, new View.DragShadowBuilder(view), droppedList.get(i), 0);
                return true;
            }
        });
        Gson gson = new Gson();
        String jsonText = PrefManager.getCustomConfigParams("CustomConfigParam", CCDTDiagApp.getAppContext());
        Type type = new TypeToken<List<String>>() {
        }.getType();
        // A null result means nothing was stored, and the restore is skipped.
        ArrayList<String> value = gson.fromJson(jsonText, type);
        if(value != null) {
            ArrayList<String> customValueList = gson.fromJson(jsonText, type);
            // The stored entry is deleted and rewritten from droppedList after setStoredParams.
            // Any saved "name:\nvalue" rows are therefore stored again as bare names.
            PrefManager.RemoveAllConfigparams("CustomConfigParam", CCDTDiagApp.getAppContext());
            setStoredParams(customValueList);
            PrefManager.setCustomConfigParams("CustomConfigParam",
                    new ArrayList<>(droppedList), CCDTDiagApp.getAppContext());
        }

        // The adapter wraps droppedList directly, so edits to the list followed by
        // notifyDataSetChanged appear in the target list.
        droppedAdapter =
                new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, droppedList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        View tv = super.getView(position, convertView, parent);
                        final TextView textview = tv.findViewById(android.R.id.text1);
                        textview.setTextColor(Color.WHITE);
                        // Only rows containing ":" are styled. The span from the first ":" to the
                        // end uses opposite alignment, so for "Speed:\n42" the part ":\n42" is
                        // aligned to the opposite side.
                        if (!textview.getText().toString().matches("") && textview.getText().toString().contains(":")) {
                            SpannableString spannableString = new SpannableString(textview.getText());
                            int strLength = textview.getText().length();
                            spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), textview.getText().toString().substring(0, textview.getText().toString().indexOf(":")).length(), strLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new SetLineOverlap(true), 1, strLength - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new SetLineOverlap(false), strLength - 1, strLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            textview.setText(spannableString);
                        }
                        return tv;
                    }
                };
        // Both panels and their lists accept drops, so a drop is handled whether it lands on a
        // list or on its surrounding layout.
        listTarget.setOnDragListener(myDragEventListener);
        layoutleft.setOnDragListener(myDragEventListener);
        listSource.setOnDragListener(myDragEventListener);
        targetLayout.setOnDragListener(myDragEventListener);
        listTarget.setAdapter(droppedAdapter);
    }

    /** Getting the values for the selected parameter and set into service.
     * */
    private void getValuesForSelectedParams() {
        CCDTDiagApp.hideKeyboard(getActivity());
        // Requesting data ends removal mode, so later drags out of the target list no longer
        // delete rows.
        isClearAdded = false;
        // With an empty target list, nothing is stored and no request is sent.
        if(droppedList.size() > 0) {
            ArrayList<Object> parameters = AppUtility.getRegisterValueUsingParamName(getActivity(),
                    droppedList);
            // "CustomConfigId" is used here as the stored key, the request name and the broadcast
            // action that carries the response.
            PrefManager.setConfigParams("CustomConfigId",
                    parameters, CCDTDiagApp.getAppContext());
            if (parameters.size() > 0) {
                // Fewer than eight parameters use the base periodicity, and eight or more use
                // twice that. For example, 7 parameters use AppConstant.PERIODICITY and 8 use
                // PERIODICITY * 2.
                if (parameters.size() < 8) {
                    RequestParams.getRequestParams(CCDTDiagApp.getAppContext())
                            .setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "CustomConfigId", AppConstant.PERIODICITY);
                } else {
                    RequestParams.getRequestParams(CCDTDiagApp.getAppContext())
                            .setRequestParams(AppConstant.SUBSCRIBE_COMMAND_ID, "CustomConfigId", AppConstant.PERIODICITY * 2);
                }
                AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The Clear button does not remove anything itself. Confirming its dialog unsubscribes and
        // turns on removal mode, in which a row is removed by dragging it onto the source side.
        switch (view.getId()){
            case R.id.imgbtnClear:
                CCDTDiagApp.hideKeyboard(getActivity());
                if(droppedList.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.alert_clear_drag_title);
                    builder.setMessage(R.string.alert_clear_drag_msg);
                    // The dialog has only an OK button and cannot be cancelled, so once it opens,
                    // it always ends in removal mode.
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AppUtility.sendUnsubscribeRequest();
                            isClearAdded = true;
                        }
                    });
                    builder.show();
                }
                else{
                    AppUtility.showToastAtCenter(R.string.no_items_to_delete, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                }
                break;
            case R.id.imgbtnGet:
                // Get sends the subscribe request for the current list and leaves removal mode.
                getValuesForSelectedParams();
                break;
            default:
                break;

        }
    }
    /** BroadcastReceiver for receiving the message from service.
     * */
    private BroadcastReceiver mCustomConfigMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A data response is handled only when it carries a "responseBytes" string extra.
            if(intent.getAction().equals("CustomConfigId")) {
                String responseData = intent.getStringExtra("responseBytes");
                if(responseData != null) {
                    updateCustomConfigData(responseData);
                }
            }
            else if(intent.getAction().equals("ResponseFailure")){
                // On failure, left scrolling is re-enabled unless SubHome reports that its buttons
                // are already clickable.
                if(!((SubHome)getActivity()).checkForClickableOfButtons()){
                    ((SubHome)getActivity()).leftScrollEnable();
                }
            }
        }
    };
    /** Getting the data from service and displaying in the listview.
     * */
    private void updateCustomConfigData(String configData) {
        Gson gson = new Gson();
            if (configData != null && configData !="") {
                try{
                    // Clearing the adapter also clears droppedList. The list is then rebuilt only
                    // from the keys in this response, and each row is replaced by its
                    // "key:\nvalue" text.
                    droppedAdapter.clear();
                    JsonElement customConfigElement = gson.fromJson(configData, JsonElement.class);
                    if (customConfigElement != null && !customConfigElement.isJsonNull()) {
                        JsonObject customConfigObj = customConfigElement.getAsJsonObject();
                        if (customConfigObj != null && !customConfigObj.isJsonNull()) {
                            // "Parameters" is expected to be an object in which each key maps to
                            // an object holding a "Display" string.
                            String obddata = customConfigObj.get("Parameters").toString();
                            JSONObject obdparsObj = new JSONObject(obddata);
                            Iterator<String> keyList = obdparsObj.keys();
                            // vehicleTimeDay carries over from one key to the next. A date is
                            // therefore combined with the time only if "Vehicle Time Days" is read
                            // before "Vehicle Time ms". The days key adds no row of its own.
                            String vehicleTimeDay = "";
                            while (keyList.hasNext()) {
                                String key = keyList.next();
                                JSONObject obdparamObj = obdparsObj.getJSONObject(key);
                                String value = obdparamObj.getString("Display");

                                if (key.equals("Vehicle Time Days")) {
                                    try {
                                        // The day count is the text before the first ".". For
                                        // example, "366.0" gives 366 days after 1984:01:01, which
                                        // is 1985:01:01. A count of zero leaves vehicleTimeDay
                                        // empty.
                                        String days = value.substring(0, value.indexOf("."));
                                        int findDays = Integer.valueOf(days);
                                        if (findDays != 0) {
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd");
                                            Date date = new SimpleDateFormat("yyyy:MM:dd").parse("1984:01:01");
                                            Calendar c = Calendar.getInstance();
                                            c.setTime(date);
                                            c.add(Calendar.DAY_OF_MONTH, Integer.valueOf(days));
                                            vehicleTimeDay = sdf.format(c.getTime());
                                        }
                                    } catch (ParseException e) {
                                        FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());

                                    }
                                } else if (key.equals("Vehicle Time ms")) {
                                    try {
                                        // The milliseconds are the text before the first ".". For
                                        // example, "3725000.0" gives 3725000 ms, which is 1 h 2
                                        // min 5 s and formats as 01:02:05. With the date above,
                                        // the row reads "Vehicle Time:\n1985:01:01:01:02:05 UTC".
                                        long totalMilli = Long.parseLong(value.substring(0, value.indexOf(".")));
                                        if (totalMilli != 0 && !vehicleTimeDay.isEmpty()) {
                                            value = "Vehicle Time:\n" + vehicleTimeDay + ":" + String.format("%02d:%02d:%02d",
                                                    TimeUnit.MILLISECONDS.toHours(totalMilli),
                                                    TimeUnit.MILLISECONDS.toMinutes(totalMilli) -
                                                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totalMilli)),
                                                    TimeUnit.MILLISECONDS.toSeconds(totalMilli) -
                                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalMilli)));
                                            value += " UTC";
                                            droppedList.add(value);

                                        } else {
                                            if (!vehicleTimeDay.isEmpty()) {
                                                value = "Vehicle Time:\n" + vehicleTimeDay + ":00:00:00 UTC";
                                                droppedList.add(value);
                                            } else {
                                                value = "Vehicle Time:\n";
                                                droppedList.add(value);
                                            }
                                        }
                                    } catch (Exception e){
                                        FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                                        // Any failure while parsing the time still adds a
                                        // label-only row, so the vehicle time row is never lost.
                                        value = "Vehicle Time:\n";
                                        droppedList.add(value);

                                    }
                                } else {
                                    // Every other key becomes a "key:\nvalue" row, for example
                                    // "Speed:\n42".
                                    value = key + ":\n" + value;
                                    droppedList.add(value);

                                }
                            }
                        }
                    }
                    droppedAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                }
        }
    }


    /**
     * Handles drag events for the two lists and their two layouts, and applies additions and
     * removals to droppedList and the stored preference.
     */
    protected class MyDragEventListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            switch (dragEvent.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Both long-click listeners build plain-text clips, so every drag they start
                    // is accepted here.
                    if (dragEvent.getClipDescription().hasMimeType(
                            ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        return true;
                    }
                    // Returns false. During the current drag and drop operation, this View
                    // will not receive events again until ACTION_DRAG_ENDED is sent.
                    return false;
                case DragEvent.ACTION_DRAG_ENTERED:
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Restores the views hidden when the drag began, whether or not the drop
                    // succeeded.
                    listSource.setVisibility(View.VISIBLE);
                    txt_search.setVisibility(View.VISIBLE);
                    return true;
                case DragEvent.ACTION_DROP:
                    // Every drop unsubscribes, even one that changes nothing. Data resumes only
                    // after Get is pressed or the fragment resumes.
                    AppUtility.sendUnsubscribeRequest();
                    // Dragging a row out of the target list removes it only while isClearAdded is
                    // true. That flag is set by confirming the Clear dialog and reset by
                    // getValuesForSelectedParams. Only a drag from the source list adds a name.
                    if (swipeleft && isClearAdded) {
                        // A row is removed only when it is dropped on the source side, that is,
                        // the source list or the left layout.
                        if (view.getId() == R.id.lv_treeviewlist || view.getId() == R.id.layoutleft) {
                            // The row text at destIndex is removed by value, which takes out the
                            // first equal entry in droppedList.
                            droppedItem = droppedAdapter.getItem(destIndex);
                            droppedList.remove(droppedItem);
                            droppedAdapter.notifyDataSetChanged();
                            // The stored list is replaced with the current contents after each
                            // removal, so a later restore matches what is shown.
                            PrefManager.RemoveAllConfigparams("CustomConfigParam", CCDTDiagApp.getAppContext());
                            PrefManager.setCustomConfigParams("CustomConfigParam",
                                    new ArrayList<>(droppedList), CCDTDiagApp.getAppContext());
                        }
                    } else if (!swipeleft) {
                        // A name is added only when it is dropped on the target side, that is, the
                        // target list or the target layout.
                        if (view.getId() == R.id.targetlist || view.getId() == R.id.targetlayout) {
                            droppedItem = sourceAdapter.getItem(sourceindex);
                            // Duplicates are detected by comparing the text before the first ":"
                            // of each row with the name. For example, "Speed:\n42" blocks adding
                            // "Speed" again, and the drop is consumed without any change.
                            for (int i = 0; i < droppedList.size(); i++) {
                                String item = droppedList.get(i);
                                if (droppedList.get(i).contains(":")) {
                                    item = item.substring(0, item.indexOf(":"));
                                }
                                if (item.equals(droppedItem)) {
                                    return true;
                                }
                            }
                            droppedList.add(droppedItem);
                            droppedAdapter.notifyDataSetChanged();
                            PrefManager.RemoveAllConfigparams("CustomConfigParam", CCDTDiagApp.getAppContext());
                            // The stored list is rewritten after each addition, just as it is
                            // after a removal.
                            PrefManager.setCustomConfigParams("CustomConfigParam", new ArrayList<>(droppedList), CCDTDiagApp.getAppContext());
                        }
                    }
                    return true;
                default:
                    return false;
            }
            return true;
        }
    }
    /** Adds the saved param names to the dropped list.*/
    private void setStoredParams(ArrayList<String> parameters) {
        // Reduces each saved row to its name by cutting the text from the first ":" onward. For
        // example, "Speed:\n42" becomes "Speed".
        for (int i = 0; i < parameters.size(); i++) {
            String item = parameters.get(i);
            // "Timeout:" is turned into "Timeout" before the split and back afterwards, so such a
            // name keeps its colon. For example, "Timeout:" ends as "Timeout:" rather than
            // "Timeout".
            if(item.contains("Timeout:")){
                item = item.replace("Timeout:", "Timeout");
            }
            if (item.contains(":")) {
                item = item.substring(0, item.indexOf(":"));
            }
            if(item.contains("Timeout")){
                item = item.replace("Timeout", "Timeout:");
            }
            droppedList.add(item);
        }
    }
/** Starts dragging the long-clicked source parameter.*/
AdapterView.OnItemLongClickListener listSourceItemLongClickListener =
            new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {
                    // The search box is hidden while dragging, and ACTION_DRAG_ENDED shows it
                    // again.
                    txt_search.setVisibility(View.INVISIBLE);
                    // Marks a drag from the source list, so the drop handler treats it as an
                    // addition.
                    swipeleft = false;
                    // This is the position in the adapter currently shown, which may be filtered.
                    // The drop handler reads the name from sourceAdapter at this position, not
                    // from the clip.
                    sourceindex = position;
                    // The clip text and the drag's local state are taken from datasetvalues at the
                    // same position.
                    ClipData.Item item = new ClipData.Item(datasetvalues[position]);
                    String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData dragData = new ClipData((CharSequence) view.getTag(), clipDescription, item);
                    View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
                    view.startDrag(dragData, myShadow, datasetvalues[position], 0);
                    return true;
                }
            };
}
