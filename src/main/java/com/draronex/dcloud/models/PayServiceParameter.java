/*
 * Groups the request types of the payment flow, each taking session and culture from its base: a
 * PIN price query, a QR code for an amount, the start of a trade and its end by TradeId.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Parameters of the payment operations.
 */
public class PayServiceParameter implements Serializable {

    public static class QueryPinPriceParameter extends PadCloudWebServiceParameter implements Serializable {

        public String SubSys;
    }

    public static class GetPinQrcodeParameter extends PadCloudWebServiceParameter implements Serializable {

        /**
         * Amount is a double, so values such as 0.1 are not held exactly.
         */
        public double Amount;

        public String SubSys;
    }

    public static class BeginTradeParameter extends PadCloudWebServiceParameter implements Serializable {

        public double Amount;

        public String PayAccount;

        public String PayType;

        public String SubSys;
    }

    public static class EndTradeParameter extends PadCloudWebServiceParameter implements Serializable {

        public boolean Canceled;

        public String Message;

        public String TradeId;
    }
}
