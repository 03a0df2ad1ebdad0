/*
 * Serializable holder for one fault row, so a list of them can travel as the Serializable intent
 * extra that FaultAttribute reads from the FAULT_ATTRIBUTE_COMMAND_ID broadcast. It carries an
 * active flag, the DTC code, ECU name, description, severity and two counts, all reached through
 * plain getters and setters.
 */
package com.cc.ccdtdiagapp.ui.faults;

import java.io.Serializable;

public class FaultDataModel  implements Serializable {
    /**
     * Package-private, so classes in this package can read it without the getter.
     */
    boolean isActiveFault;
    /**
     * FaultPageAdapter renders this as decimal text and later parses that text back into the
     * request id.
     */
    private int dtcCode;
    private String ecuName, faultDescription, faultSeverity;
    private int faultCountSinceReset, faultCountTotal;

    public boolean isActiveFault() {
        return isActiveFault;
    }

    public void setActiveFault(boolean activeFault) {
        isActiveFault = activeFault;
    }

    public String getEcuName() {
        return ecuName;
    }

    public void setEcuName(String ecuName) {
        this.ecuName = ecuName;
    }

    public String getFaultDescription() {
        return faultDescription;
    }

    public void setFaultDescription(String faultDescription) {
        this.faultDescription = faultDescription;
    }

    public int getFaultCountSinceReset() {
        return faultCountSinceReset;
    }

    public void setFaultCountSinceReset(int faultCountSinceReset) {
        this.faultCountSinceReset = faultCountSinceReset;
    }

    public int getFaultCountTotal() {
        return faultCountTotal;
    }

    public void setFaultCountTotal(int faultCountTotal) {
        this.faultCountTotal = faultCountTotal;
    }

    public String getFaultSeverity() {
        return faultSeverity;
    }

    public void setFaultSeverity(String faultSeverity) {
        this.faultSeverity = faultSeverity;
    }

    public int getDtcCode() {
        return dtcCode;
    }

    public void setDtcCode(int dtcCode) {
        this.dtcCode = dtcCode;
    }
}
