/*
 * Groups the pieces of a diagnostic report as nested types. A VehicleModule holds a module's ECU
 * info as name/value pairs, its trouble codes and its data stream items. Location gives the
 * address text with latitude and longitude.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Parts of a diagnostic report as the report JSON and the report upload carry them.
 */
public class DiagnosticReport implements Serializable {

    /**
     * The customer the report was made for.
     */
    public static class ClientInfo implements Serializable {
    }

    public static class Location implements Serializable {

        public String addr;

        public String aoi;

        /**
         * Latitude and longitude stay 0.0 when the JSON leaves them out, and that cannot be told
         * apart from a real zero.
         */
        public double lat;

        public double lon;

        public String poi;
    }

    public static class NameValuePair implements Serializable {

        public String Name;

        public String Value;
    }

    public static class VehicleTroubleCode implements Serializable {

        public String Code;

        public String Description;
    }

    public static class VehicleModule implements Serializable {

        /**
         * Every data stream value, and its unit, is kept as text, so numbers keep the form the
         * report gives them.
         */
        public DataStreamItem[] Datastream;

        public NameValuePair[] EcuInfo;

        public String ModuleName;

        public VehicleTroubleCode[] TroubleCode;
    }

    public static class DataStreamItem implements Serializable {

        public String Name;

        public String Unit;

        public String Value;
    }
}
