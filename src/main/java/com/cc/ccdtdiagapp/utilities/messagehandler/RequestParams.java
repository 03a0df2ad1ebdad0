/*
 * Keeps one shared record of the latest command id, request parameter string and periodicity, so
 * one part of the app can store them and another can read them back. Each value is 0 or null until
 * setRequestParams runs, and each call to it replaces all three together.
 */
package com.cc.ccdtdiagapp.utilities.messagehandler;

import android.content.Context;

public class RequestParams {
    private static RequestParams mCurrentRequestParams;
    private String requestParam;
    private int periodicity;
    private int commandId;
    private Context mContext;

    private RequestParams(Context context){
        this.mContext = context;
    }

    /**
     * Creates the single instance on first use; the Context from that first call is the one kept,
     * and the argument of every later call is ignored.
     */
    public static RequestParams getRequestParams(Context context){
        if (mCurrentRequestParams == null){
            mCurrentRequestParams = new RequestParams(context);
        }
        return mCurrentRequestParams;
    }
    public void setRequestParams(int commandId ,String requestParam, int periodicity){
        this.requestParam = requestParam;
        this.periodicity = periodicity;
        this.commandId = commandId;
    }

    public String getRequestParam(){
        return this.requestParam;
    }

    public int getPeriodicity(){
        return this.periodicity;
    }

    public int getCommandId(){
        return this.commandId;
    }
}
