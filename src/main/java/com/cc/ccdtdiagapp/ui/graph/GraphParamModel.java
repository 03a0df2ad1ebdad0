/*
 * Holds one selectable parameter name and the initial checked flag that GraphParamAdapter uses.
 */
package com.cc.ccdtdiagapp.ui.graph;

public class GraphParamModel {
    public String paramName;
    boolean checked;

    GraphParamModel(String paramName, boolean checked) {
        this.paramName = paramName;
        this.checked = checked;
    }

}
