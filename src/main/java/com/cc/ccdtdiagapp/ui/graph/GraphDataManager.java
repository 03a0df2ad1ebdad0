/*
 * Turns incoming parameter data into values for graphs. loadGraphValueAndType parses a JSON
 * message whose "Parameters" object maps keys to {"Value", "Unit"} objects, and returns a map from
 * each key to a time-stamped GraphDataObject. prepareHashMapForOfflineGraphViewData reads a saved
 * file from the graph/log folder that GraphLogger writes into, using readOfflineGraphLogContents
 * and replaceBetweenWithoutRegex. It builds a list of parameter ids and an ordered map of rows.
 * Both public methods catch and log failures through FileWrite and return whatever they had built
 * up to that point rather than throwing.
 */
package com.cc.ccdtdiagapp.ui.graph;

import android.util.Log;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GraphDataManager {

    /**
     * Null input, JSON null, a non-object top level, or a missing or null "Parameters" gives an
     * empty map. For example, {"Parameters":{"101":{"Value":"12.5"}}} gives "101" mapped to 12.5f,
     * stamped with the current epoch milliseconds.
     */
    public static HashMap<String, GraphDataObject> loadGraphValueAndType(String graphValueAndType) {

        HashMap<String, GraphDataObject> _graphParamAndValues = new HashMap<>();
        if (graphValueAndType != null && graphValueAndType != "") {
            try {

                Gson gson = new Gson();
                JsonElement element = null;
                if (graphValueAndType != null && graphValueAndType != "") {

                    element = gson.fromJson(graphValueAndType, JsonElement.class);
                } else {
                    return _graphParamAndValues;
                }

                if (element == null || element.isJsonNull()) {
                    return _graphParamAndValues;
                }
                // getAsJsonObject throws IllegalStateException when the top level is not an
                // object, such as an array; the outer catch logs it and the empty map is returned.
                JsonObject _jsonObject = element.getAsJsonObject();
                if (_jsonObject == null || _jsonObject.isJsonNull()) {
                    return _graphParamAndValues;
                }
                JsonElement jsonObjParams = _jsonObject.get("Parameters");
                if (jsonObjParams == null || jsonObjParams.isJsonNull()) {
                    return _graphParamAndValues;
                }
                JsonObject paramJsonObject = jsonObjParams.getAsJsonObject();
                if (paramJsonObject == null || paramJsonObject.isJsonNull()) {
                    return _graphParamAndValues;
                }
                // Declared outside the loop so the inner catch can still file its zero value under
                // the key of the entry that failed.
                String valueStr = "";
                String udsId = "";
                for (Map.Entry<String, JsonElement> entry : paramJsonObject.entrySet()) {
                    JsonElement jsonElement = paramJsonObject.get(entry.getKey());
                    if (jsonElement == null || jsonElement.isJsonNull()) {
                        continue;
                    }
                    // A parameter whose value is not a JSON object throws here, outside the inner
                    // try. The outer catch then ends the whole loop, so only the entries already
                    // added are returned.
                    JsonObject valueJsonObject = jsonElement.getAsJsonObject();
                    try {
                        udsId = entry.getKey();
                        boolean isUnitParamExists = valueJsonObject.has("Unit");
                        if (isUnitParamExists) {
                            String unit = "-";
                            valueStr = "";
                            if (valueJsonObject.get("Unit").toString() != null && valueJsonObject.get("Unit").toString() != "") {
                                unit = valueJsonObject.get("Unit").toString();
                                unit = unit.replaceAll("\"", "");

                            }
                            if (valueJsonObject.has("Value") && valueJsonObject.get("Value").toString() != null &&
                                    valueJsonObject.get("Value").toString() != "") {
                                // toString gives JSON text, so a string value arrives wrapped in
                                // quotes; stripping them makes "\"12.5\"" and the number 12.5 both
                                // read as 12.5.
                                valueStr = valueJsonObject.get("Value").toString();
                                valueStr = valueStr.replaceAll("\"", "");
                            }
                        } else {
                            valueStr = "";
                            if (valueJsonObject.has("Value") && valueJsonObject.get("Value").toString() != null &&
                                    valueJsonObject.get("Value").toString() != "") {
                                valueStr = valueJsonObject.get("Value").toString();
                                valueStr = valueStr.replaceAll("\"", "");
                            }

                        }
                        GraphDataObject graphDataObject = new GraphDataObject();
                        // Each entry is stamped separately, as epoch milliseconds written out as a
                        // decimal string.
                        graphDataObject.setObjTimeStamp("" + System.currentTimeMillis());
                        // A missing Value leaves valueStr empty, and a non-numeric value stays as
                        // text; either way parseFloat throws NumberFormatException and the catch
                        // below stores 0 for this key.
                        graphDataObject.setGraphValues(Float.parseFloat(valueStr));
                        _graphParamAndValues.put(udsId, graphDataObject);
                    } catch (Exception e) {
                        GraphDataObject graphDataObject = new GraphDataObject();
                        graphDataObject.setObjTimeStamp("" + System.currentTimeMillis());
                        graphDataObject.setGraphValues(0);
                        _graphParamAndValues.put(udsId, graphDataObject);
                        FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                    }
                }

            } catch (Exception e) {
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - loadGraphValueAndType - GraphDataManager", CCDTDiagApp.getAppContext());
            }
        }
        return _graphParamAndValues;
    }

    /**
     * Returns null when the file does not exist. Otherwise it returns a map with "paramsId"
     * (List<Integer>) and, only if every data row parses, "dataMap" (row key to List<Float>, in
     * file order). A failure while reading the ids leaves the map empty; a failure in a data row
     * leaves only "paramsId".
     */
    public static HashMap<String, Object> prepareHashMapForOfflineGraphViewData(String logFile) {
        HashMap<String, Object> offlineGraphHashMap = null;
        try {
            String logFolderPath = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/graph/log/").toString();
            String strLogFilePath = logFolderPath + "/" + logFile;
            File logFilePath = new File(strLogFilePath);
            if (logFilePath.exists()) {
                offlineGraphHashMap = new HashMap<>();
                String logFileContent = readOfflineGraphLogContents(logFilePath);
                String lineSeparatorRegex = "(\r\n|\r|\n)";
                // The -1 limit keeps trailing empty lines, which the isEmpty check later skips.
                // The first line is never read.
                String[] cvsLines = logFileContent.split(lineSeparatorRegex, -1);
                ArrayList<Integer> paramsId = new ArrayList<>();
                // The second line holds the parameter ids. A file with fewer than two lines throws
                // here and the method returns an empty map.
                String paramsIdLine = cvsLines[1];
                if (paramsIdLine != null) {
                    // Drops the first and last character, so "[101, 102]" becomes the ids 101 and
                    // 102, and "[7]" goes through the single-id branch as 7. A line shorter than
                    // two characters, or any non-integer id, throws.
                    paramsIdLine = paramsIdLine.substring(1, paramsIdLine.length() - 1);
                    if (paramsIdLine.contains(",")) {
                        String[] splitIdArrayList = paramsIdLine.split(",");
                        for (int i = 0; i < splitIdArrayList.length; i++) {
                            paramsId.add(Integer.parseInt(splitIdArrayList[i].trim()));
                        }
                    } else {
                        paramsId.add(Integer.parseInt(paramsIdLine));
                    }
                }
                offlineGraphHashMap.put("paramsId", paramsId);

                // A LinkedHashMap keeps rows in file order. A repeated key replaces the earlier
                // row's values but keeps its first position.
                Map<String, List<Float>> dataMap = new LinkedHashMap<>();
                String key;
                if (cvsLines != null && cvsLines.length > 1) {
                    for (int i = 2; i < cvsLines.length; i++) {
                        List<Float> value = new ArrayList<>();
                        String line = cvsLines[i];
                        if (!line.isEmpty()) {
                            // The key is the text between the first "{" and the first "}". A line
                            // with no "}" makes substring throw, which abandons the whole data
                            // map.
                            key = line.substring(line.indexOf("{") + 1, line.indexOf("}"));
                            // Replaces the braced key, braces included, with one space, and the
                            // rest is split on single spaces. Any empty or non-numeric piece, such
                            // as one from a doubled or leading space, makes parseFloat throw.
                            String values = replaceBetweenWithoutRegex(line, "{", "}", true, true, " ");
                            String[] numericValues = values.split(" ");
                            for (int j = 0; j < numericValues.length; j++) {
                                value.add(Float.parseFloat(numericValues[j]));
                            }
                            // Pads short rows with 0.0f so each list has at least one value per
                            // id; for example, 3 ids and 1 number give [n, 0.0, 0.0]. Longer rows
                            // are kept whole.
                            if (numericValues.length < paramsId.size()) {
                                for (int j = 0; j < paramsId.size() - numericValues.length; j++) {
                                    value.add(0.0f);
                                }
                            }
                            dataMap.put(key, value);
                        }
                    }
                }
                offlineGraphHashMap.put("dataMap", dataMap);
            } else {
                Log.i("GraphFragment", "No File exists");
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - prepareHashMapForOfflineGraphViewData - GraphDataManager", CCDTDiagApp.getAppContext());
        }
        return offlineGraphHashMap;
    }

    /**
     * <p>
     * Replace text which is enclosed in the provided "from" and "to" markers.
     * </p>
     *
     * @param data        The text to process.
     * @param from        Opening marker.
     * @param to          Closing marker.
     * @param fromStatic  true means the "from" marker is replaced as well.
     * @param toStatic    true means the "to" marker is replaced as well.
     * @param toReplace   Text which replaces the content between the markers.
     * @return The text with the replacements applied.
     */
    private static String replaceBetweenWithoutRegex(String data, String from, String to, boolean fromStatic,
                                                     boolean toStatic, String toReplace) {
        // start searching from start
        int start = 0;
        // find starting index of "from" marker.
        // [start] from is starting index of replace-from located
        while ((start = data.indexOf(from, start)) != -1) {
            // find index of "to" marker from start of "from".
            int end = data.indexOf(to, start + 1);
            // end was searched from start + 1, so a "to" marker identical to "from" is not matched
            // at the very same index.
            if (end == -1) {
                // "to" marker not found
                break;
            }

            // Trace: data "a{x}b", both flags true, replacement " ": start 1, end 3, startData "a
            // ", endData "b", result "a b". The next search begins at index 4.
            String startData = data;
            startData = fromStatic ? startData.substring(0, start) : startData.substring(0,
                    start + from.length());
            startData += toReplace;
            String endData = data.substring(toStatic ? end + to.length() : end);
            data = startData + endData;
            // next start will be here as starting index of "from".
            start = start + toReplace.length() + to.length() + 1;
        }
        return data;
    }

    /**
     * Returns null when the file is missing, empty or unreadable. An empty file leaves sb null, so
     * toString throws and the inner catch logs it.
     */
    private static String readOfflineGraphLogContents(File filePath) {
        String contents = null;
        try {
            if (filePath.exists()) {
                try (FileInputStream fis = new FileInputStream(filePath.getPath())) {
                    StringBuilder sb = null;
                    while (fis.available() > 0) {
                        if (sb == null) {
                            sb = new StringBuilder();
                        }
                        // Each byte is widened to one char with no charset decoding, so only
                        // single-byte characters come through unchanged.
                        sb.append((char) fis.read());
                    }
                    contents = sb.toString();
                } catch (Exception ex) {
                    Log.e("CCDT:", "Exception in Read Log file -->" + ex);
                    FileWrite.Log(ex.getMessage() + FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - readOfflineGraphLogContents - GraphDataManager", CCDTDiagApp.getAppContext());
        }
        return contents;
    }
}
