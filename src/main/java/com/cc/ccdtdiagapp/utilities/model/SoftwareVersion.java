/*
 * Holds the version strings of four units, named dongle, VCM, MCU and BMS, with a popup title and
 * message and one availability flag per unit. It is a plain mutable holder: the constructor sets
 * only the four version strings, and every other field keeps its Java default (null for the popup
 * text, false for the flags) until its setter is called.
 */
package com.cc.ccdtdiagapp.utilities.model;

public class SoftwareVersion {
    private String dongle;
    private String vcm;
    private String mcu;
    private String bms;

    /**
     * The popup text is separate from the versions; nothing in this class derives it from them.
     */
    private String popuptitle;
    private String popupmessage;
    /**
     * The flags are independent of the version strings, so a unit can have a non-null version
     * while its flag is still false; callers must set both.
     */
    private boolean isDongleavailable;
    private boolean isMCUavailable;
    private boolean isBMSavailable;
    private boolean isVCMavailable;

    /**
     * Any argument may be null; each is stored as given, with no check.
     */
    public SoftwareVersion(String dongle, String vcm, String mcu, String bms){
        this.dongle = dongle;
        this.vcm = vcm;
        this.mcu = mcu;
        this.bms = bms;
    }

    public String getDongle() {
        return dongle;
    }

    public void setDongle(String dongle) {
        this.dongle = dongle;
    }

    public String getVcm() {
        return vcm;
    }

    public void setVcm(String vcm) {
        this.vcm = vcm;
    }

    public String getMcu() {
        return mcu;
    }

    public void setMcu(String mcu) {
        this.mcu = mcu;
    }

    public String getBms() {
        return bms;
    }

    public void setBms(String bms) {
        this.bms = bms;
    }

    public String getPopupmessage() {
        return popupmessage;
    }

    public void setPopupmessage(String popupmessage) {
        this.popupmessage = popupmessage;
    }

    public String getPopuptitle() {
        return popuptitle;
    }

    public void setPopuptitle(String popuptitle) {
        this.popuptitle = popuptitle;
    }

    public boolean isBMSavailable() {
        return isBMSavailable;
    }

    public void setBMSavailable(boolean BMSavailable) {
        isBMSavailable = BMSavailable;
    }

    public boolean isVCMavailable() {
        return isVCMavailable;
    }

    public void setVCMavailable(boolean VCMavailable) {
        isVCMavailable = VCMavailable;
    }

    public boolean isDongleavailable() {
        return isDongleavailable;
    }

    public void setDongleavailable(boolean dongleavailable) {
        isDongleavailable = dongleavailable;
    }

    public boolean isMCUavailable() {
        return isMCUavailable;
    }

    public void setMCUavailable(boolean MCUavailable) {
        isMCUavailable = MCUavailable;
    }
}
