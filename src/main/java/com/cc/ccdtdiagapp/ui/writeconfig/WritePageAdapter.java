/*
 * Renders each WritePageItem as a list row showing its title and current read value, plus at most
 * one input widget picked by matching the item's title. The two off-peak times get a clock field
 * that opens a time picker, forward speed, reverse speed and low SOC warning get decimal edit
 * fields, and every other item gets a spinner when it has options. Entered values are written into
 * static maps in WriteUtility (timerItems, editTextItems, spinnerItems), keyed by the title stored
 * as the widget's tag, and each bind reads them back so edits survive view recycling. When
 * WritePagePresenter.isLoadBtnCLicked is set and savedValMap is not empty, binding first seeds
 * those maps from the saved values. Exceptions during binding are logged through FileWrite instead
 * of being thrown.
 */
package com.cc.ccdtdiagapp.ui.writeconfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.model.WritePageItem;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppTextValidator;
import com.cc.ccdtdiagapp.utilities.others.DecimalDigitsFilter;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.TimeUtility;
import com.cc.ccdtdiagapp.utilities.others.WriteUtility;
import com.cc.ccdtdiagapp.utilities.presenter.WritePagePresenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps no per-row state of its own; the list is only read through get and size, and every user
 * entry lives in the shared WriteUtility maps.
 */
public class WritePageAdapter extends RecyclerView.Adapter<WritePageAdapter.MyViewHolder> {

    /**
     * Used as the context for the time picker dialog and the spinner adapters, and to read the
     * colon string resource.
     */
    private Activity activity;

    /**
     * Stored as given, so the adapter reflects whatever the caller's list holds when the view asks
     * for rows.
     */
    private final List<WritePageItem> writePageItems;

    public WritePageAdapter(List<WritePageItem> writePageItems, Activity activity) {
        this.writePageItems = writePageItems;
        this.activity = activity;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to its parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.write_list_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        try {
            final WritePageItem writePageItem = writePageItems.get(position);
            holder.title.setText(writePageItem.getTitle());
            holder.getText.setText(writePageItem.getGet_value());

            // Titles are compared with exact equals, so a title that differs in case or spacing
            // falls through to the spinner branch.
            if (writePageItem.getTitle().equals("OffPeak Charging Start Time")
                    || writePageItem.getTitle().equals("OffPeak Charging End Time")) {
                holder.postSpin.setVisibility(View.GONE);
                holder.postTextMFS.setVisibility(View.GONE);
                holder.postTextLowSoc.setVisibility(View.GONE);
                holder.postTextMRS.setVisibility(View.GONE);
                holder.postTextClk.setVisibility(View.VISIBLE);
                // The listeners below read the tag when the event fires, so the map key is always
                // the title of the item this holder is currently bound to.
                holder.postTextClk.setTag(writePageItem.getTitle());

                // On load, the saved value replaces any time picked earlier for this title.
                if (WritePagePresenter.isLoadBtnCLicked && WriteUtility.savedValMap.size() > 0)
                    WriteUtility.timerItems.put(holder.postTextClk.getTag().toString(), WriteUtility.fetchValFromPrefMap(WriteUtility.savedValMap, writePageItem.getTitle()));

                // Null when nothing has been picked or loaded yet, and setText(null) then leaves
                // the field empty.
                String clockTime = WriteUtility.timerItems.get(holder.postTextClk.getTag().toString());
                // A picked time is held as UTC milliseconds and is shown again in the app's zone.
                if (clockTime != null && clockTime.matches("\\d+"))
                    clockTime = TimeUtility.timeFromZone(Long.parseLong(clockTime), PrefManager.getCarSpecificSharedPreManager().getString("AppTimeZone", "UTC"));
                // A stored display string such as "08:30" fails the digit check above and is shown
                // unchanged.
                holder.postTextClk.setText(clockTime);
                holder.postTextClk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // TYPE_NULL keeps the soft keyboard from opening, so tapping the field
                            // only opens the picker.
                            holder.postTextClk.setInputType(InputType.TYPE_NULL);
                            // The picker opens at the device's current hour and minute; the final
                            // false argument turns off 24-hour display.
                            Calendar mcurrentTime = Calendar.getInstance();
                            int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                            int minute = mcurrentTime.get(Calendar.MINUTE);
                            TimePickerDialog timePickerDialog = new TimePickerDialog(activity, (timePicker, selectedHour, selectedMinute) -> {
                                // Both parts are zero-padded to two digits, so 9 and 5 become "09"
                                // and "05", joined by the R.string.colon resource.
                                String selectedTime = String.format("%02d", selectedHour) + activity.getResources().getString(R.string.colon) + String.format("%02d", selectedMinute);
                                holder.postTextClk.setText(selectedTime);
                                WriteUtility.timerItems.put(holder.postTextClk.getTag().toString(), selectedTime);

                                if (!selectedTime.isEmpty()) {
                                    // The picked time is read as a time in the AppTimeZone
                                    // preference, falling back to "UTC" when that preference is
                                    // missing, converted to UTC and then to a long.
                                    long selectedZoneTimeToUTC = TimeUtility.TimeToLong(TimeUtility.SelectedZoneTimeToUTCTime(selectedTime, PrefManager.getCarSpecificSharedPreManager().getString("AppTimeZone", "UTC"), "UTC"));
                                    // The clock field's tag is the title, so this put replaces the
                                    // display string stored a few lines above. The map ends up
                                    // holding the UTC value as a decimal string while the field
                                    // keeps showing the picked local time, also when bound again.
                                    WriteUtility.timerItems.put(writePageItem.getTitle(), selectedZoneTimeToUTC + "");
                                }
                            }, hour, minute, false);
                            timePickerDialog.show();
                        } catch (Exception ex) {
                            // On failure the dialog is not shown and no map entry changes.
                            FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                        }
                    }
                });
            } else if (writePageItem.getTitle().equals("Maximum Forward Speed")) {
                holder.postSpin.setVisibility(View.GONE);
                holder.postTextClk.setVisibility(View.GONE);
                holder.postTextLowSoc.setVisibility(View.GONE);
                holder.postTextMFS.setVisibility(View.VISIBLE);
                holder.postTextMRS.setVisibility(View.GONE);
                holder.postTextMFS.setTag(writePageItem.getTitle());

                // Saved speeds go through applyUnitsOnLoadConfig before storage; an empty saved
                // value leaves the existing entry as it was.
                if (WritePagePresenter.isLoadBtnCLicked && WriteUtility.savedValMap.size() > 0) {
                    String maxSpeedVal = WriteUtility.fetchValFromPrefMap(WriteUtility.savedValMap, writePageItem.getTitle());
                    if (!maxSpeedVal.isEmpty())
                        WriteUtility.editTextItems.put(holder.postTextMFS.getTag().toString(), WriteUtility.applyUnitsOnLoadConfig(maxSpeedVal));
                }
                // A null entry leaves the field empty.
                holder.postTextMFS.setText(WriteUtility.editTextItems.get(holder.postTextMFS.getTag().toString()));
                holder.postTextMFS.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Every edit is copied into editTextItems under the tag, which is where
                        // the value is read back from on the next bind.
                        WriteUtility.editTextItems.put(holder.postTextMFS.getTag().toString(), editable.toString());
                    }
                });
                // setFilters replaces any filters already on the field rather than adding to them.
                holder.postTextMFS.setFilters(new InputFilter[]{new DecimalDigitsFilter(3, 1)});
                // Empty text is skipped, so clearing the field does not run the speed validation.
                holder.postTextMFS.addTextChangedListener(new AppTextValidator(holder.postTextMFS){
                    @Override
                    public void validate(TextView textView, String text) {
                        String speed = holder.postTextMFS.getText().toString().trim();
                        if (!speed.isEmpty()) {
                            WriteUtility.maxSpeedValidation(speed, holder.postTextMFS);

                        }
                    }
                });
            } else if (writePageItem.getTitle().equals("Low SOC Warning")) {
                holder.postSpin.setVisibility(View.GONE);
                holder.postTextClk.setVisibility(View.GONE);
                holder.postTextMFS.setVisibility(View.GONE);
                holder.postTextLowSoc.setVisibility(View.VISIBLE);
                holder.postTextMRS.setVisibility(View.GONE);
                holder.postTextLowSoc.setTag(writePageItem.getTitle());

                if (WritePagePresenter.isLoadBtnCLicked && WriteUtility.savedValMap.size() > 0) {
                    String lowVal = WriteUtility.fetchValFromPrefMap(WriteUtility.savedValMap, writePageItem.getTitle());
                    if (!lowVal.isEmpty()) {
                        // A saved value such as "20 %" is stored as "20", so the field holds only
                        // the number.
                        if (lowVal.contains(" %"))
                            lowVal = lowVal.replace(" %", "");
                        WriteUtility.editTextItems.put(holder.postTextLowSoc.getTag().toString(), lowVal);
                    }
                }
                holder.postTextLowSoc.setText(WriteUtility.editTextItems.get(holder.postTextLowSoc.getTag().toString()));
                holder.postTextLowSoc.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Same write-back as the speed field: the text is stored under this row's
                        // title so rebinding restores it.
                        WriteUtility.editTextItems.put(holder.postTextLowSoc.getTag().toString(), editable.toString());
                    }
                });
                holder.postTextLowSoc.setFilters(new InputFilter[]{new DecimalDigitsFilter(3, 1)});
                holder.postTextLowSoc.addTextChangedListener(new AppTextValidator(holder.postTextLowSoc){
                    @Override
                    public void validate(TextView textView, String text) {
                        String rangeSoc = holder.postTextLowSoc.getText().toString().trim();
                        if (!rangeSoc.isEmpty()) {
                            // Runs only for non-empty, trimmed text.
                            WriteUtility.rangeSOCValidation(rangeSoc, holder.postTextLowSoc);

                        }
                    }
                });
            } else if (writePageItem.getTitle().equals("Maximum Reverse Speed")) {
                holder.postSpin.setVisibility(View.GONE);
                holder.postTextClk.setVisibility(View.GONE);
                holder.postTextMFS.setVisibility(View.GONE);
                holder.postTextLowSoc.setVisibility(View.GONE);
                holder.postTextMRS.setVisibility(View.VISIBLE);
                holder.postTextMRS.setTag(writePageItem.getTitle());

                if (WritePagePresenter.isLoadBtnCLicked && WriteUtility.savedValMap.size() > 0) {
                    String maxRevSpeedVal = WriteUtility.fetchValFromPrefMap(WriteUtility.savedValMap, writePageItem.getTitle());
                    if (!maxRevSpeedVal.isEmpty())
                        WriteUtility.editTextItems.put(holder.postTextMRS.getTag().toString(), WriteUtility.applyUnitsOnLoadConfig(maxRevSpeedVal));
                }
                holder.postTextMRS.setText(WriteUtility.editTextItems.get(holder.postTextMRS.getTag().toString()));
                holder.postTextMRS.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        WriteUtility.editTextItems.put(holder.postTextMRS.getTag().toString(), editable.toString());
                    }
                });
                holder.postTextMRS.setFilters(new InputFilter[]{new DecimalDigitsFilter(3, 1)});
                holder.postTextMRS.addTextChangedListener(new AppTextValidator(holder.postTextMRS){
                    @Override
                    public void validate(TextView textView, String text) {
                        // Unlike the other two validators there is no empty check here; the field
                        // is handed to maxRevSpeedValidation directly.
                        WriteUtility.maxRevSpeedValidation(holder.postTextMRS);

                    }
                });
            } else {
                // Items outside the named titles get a spinner only when they have options, and
                // no input widget otherwise.
                if (writePageItem.getPost_value_spinner() != null) {
                    holder.postSpin.setVisibility(View.VISIBLE);
                    holder.postTextMFS.setVisibility(View.GONE);
                    holder.postTextLowSoc.setVisibility(View.GONE);
                    holder.postTextMRS.setVisibility(View.GONE);
                    holder.postTextClk.setVisibility(View.GONE);
                    ArrayAdapter<String> arrayAdapter;
                    // This title uses the package's SpinnerAdapter rather than ArrayAdapter,
                    // because loading a saved value later casts the adapter back to SpinnerAdapter
                    // to call setSelectedItemPositionByValue.
                    if (writePageItem.getTitle().equals("Wheel RPM to MPH")) {
                        SpinnerAdapter spinnerAdapter;
                        if (AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)) {
                            if (AppConstant.isCafeExpress) {
                                // Cafe Express drops the steel belted radial option
                                String[] wheelRpmPostValueSpinner = writePageItem.getPost_value_spinner();
                                // Only an exact match of that one label is dropped; every other
                                // option keeps its order.
                                List<String> filteredList = new ArrayList<>();
                                for (String item : wheelRpmPostValueSpinner) {
                                    if (!item.equals("[18.95] 205/50R10 Steel Belted Radial")) {
                                        filteredList.add(item);
                                    }
                                }
                                spinnerAdapter = new SpinnerAdapter(activity, filteredList.toArray(new String[0]));
                            } else {
                                spinnerAdapter = new SpinnerAdapter(activity, writePageItem.getPost_value_spinner());
                            }
                        } else {
                            spinnerAdapter = new SpinnerAdapter(activity, writePageItem.getPost_value_spinner());
                        }
                        holder.postSpin.setAdapter(spinnerAdapter);
                    } else if (writePageItem.getTitle().equals("Trans Axle Ratio")) {
                        if (AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh) || AppConstant.isNonLiftedVanguardConsumer) {
                            // These lists ignore the item's own options: index 0 is the "  --  "
                            // placeholder and index 1 the single ratio, for example 16.99 for
                            // CRU_LA and CRU_Li, or 14.85 for any car type not named here.
                            arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[]{"  --  ", "12.32"});
                        } else if (AppConstant.CARTYPE.equals(AppConstant.CRU_LA) || AppConstant.CARTYPE.equals(AppConstant.CRU_Li)) {
                            arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[]{"  --  ", "16.99"});
                        } else
                            arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[]{"  --  ", "14.85"});

                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.postSpin.setAdapter(arrayAdapter);
                    } else if (writePageItem.getTitle().equals("Pedal Up")) {
                        if (AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)) {
                            if (AppConstant.isCafeExpress) {
                                // Cafe Express on this car type is limited to the placeholder and
                                // two fixed choices instead of the item's options.
                                arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[]{"  --  ", "Soft", "Firm"});
                            } else {
                                arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, writePageItem.getPost_value_spinner());
                            }
                        } else {
                            arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, writePageItem.getPost_value_spinner());
                        }
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.postSpin.setAdapter(arrayAdapter);
                    } else if (writePageItem.getTitle().equals("Performance Profile")) {
                        if (AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)) {
                            if (AppConstant.isCafeExpress) {
                                // Cafe Express on this car type offers only the placeholder and
                                // "Economy".
                                arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[]{"  --  ", "Economy"});
                            } else {
                                arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, writePageItem.getPost_value_spinner());
                            }
                        } else {
                            arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, writePageItem.getPost_value_spinner());
                        }
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.postSpin.setAdapter(arrayAdapter);
                    } else if (writePageItem.getTitle().equals("Auto Park Brake")) {
                        // Built the same way as the default branch below.
                        arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, writePageItem.getPost_value_spinner());
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.postSpin.setAdapter(arrayAdapter);
                    } else {
                        arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, writePageItem.getPost_value_spinner());
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.postSpin.setAdapter(arrayAdapter);
                    }

                    // The tag is set after the adapter so that the load lookups and the selection
                    // listener below key on this row's title.
                    holder.postSpin.setTag(writePageItem.getTitle());
                    if (WritePagePresenter.isLoadBtnCLicked && WriteUtility.savedValMap.size() > 0) {
                        if (writePageItem.getTitle().equals("Wheel RPM to MPH")) {
                            String wheelRpmDiamensionVal = WriteUtility.fetchValFromPrefMap(WriteUtility.savedValMap, "Wheel RPM to MPH");
                            if (!wheelRpmDiamensionVal.isEmpty()) {
                                SpinnerAdapter spinAdapter = (SpinnerAdapter) holder.postSpin.getAdapter();
                                // The adapter finds the position of the saved label, and that
                                // index is stored so the selection step below applies it.
                                int index = spinAdapter.setSelectedItemPositionByValue(wheelRpmDiamensionVal);
                                WriteUtility.spinnerItems.put(holder.postSpin.getTag().toString(), index);
                            }
                        } else {
                            // For the other titles WriteUtility finds the index matching the saved
                            // value, and it is stored the same way.
                            int selectedIndex = WriteUtility.selectSpinnerItemByValue(holder.postSpin, WriteUtility.savedValMap, writePageItem.getTitle());
                            WriteUtility.spinnerItems.put(holder.postSpin.getTag().toString(), selectedIndex);
                        }
                    }
                    // With no stored selections at all, the placeholder at index 0 is selected so
                    // a recycled holder does not keep another row's choice; when other titles have
                    // entries but this one has none, no setSelection call is made.
                    if (WriteUtility.spinnerItems.size() > 0) {
                        try {
                            if (WriteUtility.spinnerItems.get(holder.postSpin.getTag().toString()) != null)
                                holder.postSpin.setSelection(WriteUtility.spinnerItems.get(holder.postSpin.getTag().toString()));
                        } catch (Exception ex) {
                            FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                            // If applying the stored index throws, the spinner falls back to index
                            // 0 without animation.
                            holder.postSpin.setSelection(0, false);
                        }
                    } else {
                        holder.postSpin.setSelection(0, false);
                    }
                    holder.postSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // The chosen index is stored before onItemSelectedFromSpinner is
                            // called, so the next bind restores it even if that call fails.
                            WriteUtility.spinnerItems.put(holder.postSpin.getTag().toString(), i);
                            WriteUtility.onItemSelectedFromSpinner(adapterView, i, holder.postSpin, WriteUtility.spinnerValues, false, null, null);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                } else {
                    // Items without options show only their title and read value.
                    holder.postSpin.setVisibility(View.GONE);
                    holder.postTextMFS.setVisibility(View.GONE);
                    holder.postTextLowSoc.setVisibility(View.GONE);
                    holder.postTextMRS.setVisibility(View.GONE);
                    holder.postTextClk.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - onBindViewHolder - WritePageAdapter", CCDTDiagApp.getAppContext());
        }
    }

    @Override
    public int getItemCount() {
        try {
            // If the list is null the exception is caught, logged and 0 is returned, so the view
            // shows no rows.
            return writePageItems.size();
        } catch (Exception ex) {
            FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception - onBindViewHolder - WritePageAdapter", CCDTDiagApp.getAppContext());
            return 0;
        }
    }

    /**
     * Every row carries all five input widgets; onBindViewHolder shows at most one of them and
     * hides the rest.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView getText;
        final EditText postTextMFS;

        final EditText postTextMRS;
        final EditText postTextClk;

        final EditText postTextLowSoc;
        final Spinner postSpin;

        MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title_write);
            getText = view.findViewById(R.id.get_write);
            // post_write is the forward speed field, post_write_mrs the reverse speed field,
            // post_write_text the clock field and post_write_low_soc the low SOC field.
            postTextMFS = view.findViewById(R.id.post_write);
            postTextMRS = view.findViewById(R.id.post_write_mrs);
            postTextClk = view.findViewById(R.id.post_write_text);
            postTextLowSoc = view.findViewById(R.id.post_write_low_soc);
            postSpin = view.findViewById(R.id.write_spinner);
        }
    }
}
