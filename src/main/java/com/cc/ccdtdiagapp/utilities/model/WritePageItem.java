/*
 * Row data for a write page: a title, the value read back, the value to write and the choices for
 * a spinner, each null until assigned.
 */
package com.cc.ccdtdiagapp.utilities.model;

public class WritePageItem {
    private String title;
    private String get_value;
    private String post_value;
    private String [] post_value_spinner;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGet_value() {
        return get_value;
    }

    public void setGet_value(String get_value) {
        this.get_value = get_value;
    }

    public String getPost_value() {
        return post_value;
    }

    public void setPost_value(String post_value) {
        this.post_value = post_value;
    }

    public String[] getPost_value_spinner() {
        return post_value_spinner;
    }

    /**
     * The array is stored and returned by reference, so later changes by the caller show through
     * this object.
     */
    public void setPost_value_spinner(String[] post_value_spinner) {
        this.post_value_spinner = post_value_spinner;
    }
}
