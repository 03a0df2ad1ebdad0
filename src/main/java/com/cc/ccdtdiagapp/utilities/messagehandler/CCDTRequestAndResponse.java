/*
 * Declares one method that takes request header values, time and parameter-id lists, a raw byte
 * payload and two strings, and sends a request; the interface fixes only this argument list.
 */
package com.cc.ccdtdiagapp.utilities.messagehandler;

import java.util.ArrayList;

public interface CCDTRequestAndResponse {
    public void createRequestAndSend(int Requester_Type, int Access_level, int Payload_Size,
                                     int Reserved, int Action, int Periodicity,
                                     ArrayList<Object> Time_Data, ArrayList<Object> getParameterId,
                                     byte[] Data, String requestparam, String varname);
}
