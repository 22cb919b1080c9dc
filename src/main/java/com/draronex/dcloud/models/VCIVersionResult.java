package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * VCI version information.
 */
public class VCIVersionResult implements Serializable {

    /**
     * Binaries of one VCI hardware type; encry tells whether they come encrypted.
     */
    public static class BinsInfo implements Serializable {

        public boolean encry;

        public boolean isEncry() {
            return encry;
        }
    }
}
