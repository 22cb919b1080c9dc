package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Results of the VW PIN operations; they are only handed on as JSON.
 */
public class AdvanceQueueAlgServiceResult implements Serializable {

    public static class VWPinStateResult implements Serializable {
    }

    public static class VWPinOrderResult implements Serializable {
    }
}
