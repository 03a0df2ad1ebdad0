/*
 * A plain title and value pair, both null until set, as returned by EcuDataManager.extractEcuData.
 */
package com.cc.ccdtdiagapp.ui.ecu;

import java.io.Serializable;

/**
 * One ECU row of title and value. Serializable because lists of it are sent as an Intent extra
 * and read back with getSerializableExtra.
 */
public class EcuDataModel implements Serializable {
    private String title, value;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
