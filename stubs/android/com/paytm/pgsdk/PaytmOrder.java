/*
 * Stand-in for the Paytm payment SDK's PaytmOrder (com.paytm.pgsdk, Paytm's PG SDK), which is not
 * served on Maven Central: the order's request parameters (MID, ORDER_ID, TXN_AMOUNT, ...).
 */
package com.paytm.pgsdk;

import java.util.HashMap;
import java.util.Map;

public class PaytmOrder {
    final Map<String, String> requestParameters;

    public PaytmOrder(Map<String, String> inRequestParameters) {
        this.requestParameters = new HashMap<>(inRequestParameters);
    }
}
