/*
 * Stand-in for the Paytm payment SDK's PaytmClientCertificate (com.paytm.pgsdk, Paytm's PG SDK),
 * which is not served on Maven Central: the optional client certificate handed to
 * PaytmPGService.initialize (null when the merchant uses none).
 */
package com.paytm.pgsdk;

public class PaytmClientCertificate {
    public PaytmClientCertificate(String inPassword, String inFileName) {
    }
}
