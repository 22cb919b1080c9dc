package com.peldatix.selftest;

/**
 * Listener of a VCI self-test.
 */
public interface ISelfTestNotify {
    /**
     * One item was tested.
     *
     * @param item       the results so far, as a JSON array of {"item":n,"result":bool}
     * @param step       index of the item in the requested list
     * @param testResult whether this item passed
     */
    void onSelfTestItemResult(String item, int step, boolean testResult);
}
