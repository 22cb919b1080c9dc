/*
 * Groups two VW PIN request types that take session and culture from their base: one names a PayId
 * and subsystem, the other a RequestID.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Parameters of the VW PIN operations.
 */
public class AdvanceQueueAlgServiceParameter implements Serializable {

    public static class VWPinParameter extends PadCloudWebServiceParameter implements Serializable {

        public String PayId;

        public String SubSys;
    }

    public static class VWPinStateParameter extends PadCloudWebServiceParameter implements Serializable {

        public String RequestID;

        public String SubSys;
    }
}
