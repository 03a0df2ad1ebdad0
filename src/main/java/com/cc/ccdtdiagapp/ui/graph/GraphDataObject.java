/*
 * Holds one graph sample: a float value plus the time it was taken, which loadGraphValueAndType
 * sets as epoch milliseconds in text form.
 */
package com.cc.ccdtdiagapp.ui.graph;

import java.io.Serializable;

public class GraphDataObject implements Serializable {
    private float graphValues;
    private String objTimeStamp;

    public String getObjTimeStamp() {
        return objTimeStamp;
    }

    public void setObjTimeStamp(String objTimeStamp) {
        this.objTimeStamp = objTimeStamp;
    }

    public float getGraphValues() {
        return graphValues;
    }

    public void setGraphValues(float graphValues) {
        this.graphValues = graphValues;
    }
}
