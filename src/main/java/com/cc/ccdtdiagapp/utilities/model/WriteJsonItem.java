/*
 * Describes one writable parameter: its name, a register number, the vehicle type codes it applies
 * to, the field to update and the candidate values. The class has only getters and setters, and
 * every field is null or 0 until set.
 */
package com.cc.ccdtdiagapp.utilities.model;

import com.google.gson.JsonArray;

import java.util.List;

public class WriteJsonItem {
    /**
     * With Gson's default field naming, JSON keys must match these capitalised names exactly, such
     * as ParamName.
     */
    private String ParamName;
    private int Register;
    private List<String> VehicleType;
    private String UpdateField;
    /**
     * The values stay a raw JsonArray, so the caller decides each element's type.
     */
    private JsonArray UpdateValues;
    public String getParamName() {
        return ParamName;
    }

    public void setParamName(String paramName) {
        ParamName = paramName;
    }

    public int getRegister() {
        return Register;
    }

    public void setRegister(int register) {
        Register = register;
    }

    public List<String> getVehicleType() {
        return VehicleType;
    }

    public void setVehicleType(List<String> vehicleType) {
        VehicleType = vehicleType;
    }

    public String getUpdateField() {
        return UpdateField;
    }

    public void setUpdateField(String updateField) {
        UpdateField = updateField;
    }

    public JsonArray getUpdateValues() {
        return UpdateValues;
    }

    public void setUpdateValues(JsonArray updateValues) {
        UpdateValues = updateValues;
    }
}
