/*
 * JSON result envelope built by Mapper: success flag, error message, decoded parameters in layout
 * order, and the hex that was decoded.
 */
package com.cc.ccdtdiagapp.utilities.parser;

import java.util.LinkedHashMap;
import java.util.Map;

public class Output {
    public boolean IsSucceed;
    public String Message;
    public Map<String, Property> Parameters;
    public String Hex;

    public Output() {
        Parameters = new LinkedHashMap<>();
    }
}
