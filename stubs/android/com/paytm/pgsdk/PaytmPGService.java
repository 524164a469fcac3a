/*
 * Stand-in for the Paytm payment SDK's PaytmPGService (com.paytm.pgsdk, Paytm's PG SDK), which is
 * not served on Maven Central. No payment gateway can be reached from this build, so every payment
 * is reported as not gone through: the callback gets a transaction response with STATUS
 * "TXN_FAILURE" for the order, on the main thread, as the SDK reports a failed payment.
 */
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PaytmPGService {
    private PaytmOrder order;

    private PaytmPGService() {
    }

    public static PaytmPGService getStagingService() {
        return new PaytmPGService();
    }

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    public void initialize(PaytmOrder inOrder, PaytmClientCertificate inCertificate) {
        this.order = inOrder;
    }

    public void startPaymentTransaction(Context inContext, boolean inbHideHeader, boolean inbSendAllChecksumResponseParamsToPG,
                                        final PaytmPaymentTransactionCallback inPaymentTransactionCallback) {
        final Bundle response = new Bundle();
        response.putString("STATUS", "TXN_FAILURE");
        response.putString("RESPCODE", "501");
        response.putString("RESPMSG", "Payment gateway not available");
        response.putString("CURRENCY", "INR");
        response.putString("TXNDATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH).format(new Date()));
        if (order != null) {
            response.putString("MID", order.requestParameters.get("MID"));
            response.putString("ORDERID", order.requestParameters.get("ORDER_ID"));
            response.putString("TXNAMOUNT", order.requestParameters.get("TXN_AMOUNT"));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                inPaymentTransactionCallback.onTransactionResponse(response);
            }
        });
    }
}
