/*
 * Gson-mapped fee payment record with the fee type, due and paid dates, payment details, total,
 * comment and receipt.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class FeePayment {

    @SerializedName("fees_structure_id")
    public String feesStructureId;
    @SerializedName("fees_type_name")
    public String feesTypeName;
    @SerializedName("due_date")
    public String dueDate;
    /**
     * A boxed Integer, so a missing or null is_paid leaves it null rather than 0, and unboxing it
     * would throw.
     */
    @SerializedName("is_paid")
    public Integer isPaid;
    @SerializedName("payment_type")
    public String paymentType;
    @SerializedName("transaction_no")
    public String transactionNo;
    @SerializedName("paid_date")
    public String paidDate;
    @SerializedName("fees_total")
    public String feesTotal;
    @SerializedName("comment")
    public String comment;
    @SerializedName("receipt_id")
    public String receiptId;

    /**
     * Has no annotation, so Gson binds it only to a selected key and otherwise leaves it false.
     */
    public boolean selected = false;

}
