/*
 * Groups the payment answers: PIN price and balance, a QR code with its image code, and a trade's
 * status and ID looked up by QR code.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Results of the payment operations.
 */
public class PayServiceResult implements Serializable {

    public static class QueryPinPriceResult implements Serializable {

        public double Price;

        public double Balance;
    }

    public static class GetPinQrcodeResult implements Serializable {

        public String Qrcode;

        public String ImageCode;
    }

    public static class GetTradeStateByQrcodeResult implements Serializable {

        public String Status;

        public String TradeId;
    }
}
