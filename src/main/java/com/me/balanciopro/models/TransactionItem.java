package com.me.balanciopro.models;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * One transaction and its entities. The numeric id can be turned into a public string form and
 * recovered again through the two hash methods.
 */
public class TransactionItem {

    // A constant "tag" to add to the ID before encoding.
    // This helps verify that we are un-hashing a valid Balancio ID.
    private static final String ID_TAG = "balancio";
    /**
     * Checked case-insensitively when decoding, so an upper-case prefix is also accepted.
     */
    private static final String ID_PREFIX = "txn_";

    private long id;
    private long record_id;
    private String dateTime;
    private TransactionEntity action;
    private TransactionEntity direct_object;
    private TransactionEntity indirect_object;
    private double qty;
    private TransactionEntity paymentMedia;
    private double amount;
    private String currency;

    public TransactionItem(long id, long record_id, String dateTime, TransactionEntity action, TransactionEntity direct_object, TransactionEntity indirect_object, double qty, TransactionEntity paymentMedia, double amount, String currency) {
        this.id = id;
        this.record_id = record_id;
        this.dateTime = dateTime;
        this.action = action;
        this.direct_object = direct_object;
        this.indirect_object = indirect_object;
        this.qty = qty;
        this.paymentMedia = paymentMedia;
        this.amount = amount;
        this.currency = currency;
    }

    public long getId() {
        return id;
    }
    /**
     * Encodes the internal numeric ID into a public-facing string.
     * The resulting ID is prefixed with "txn_" and Base64 encoded.
     *
     * @return The encoded transaction ID string (e.g., "txn_...").
     */
    public String getHashedId() {
        // 1. Combine the ID with the tag to mark it as a Balancio ID.
        String idWithTag = this.id + ID_TAG;

        // 2. Encode the combined string using URL-safe Base64.
        String encodedId = Base64.encodeToString(
                idWithTag.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP
        );

        // 3. Prepend the required prefix.
        return ID_PREFIX + encodedId;
    }

    /**
     * Decodes a given transaction ID string to retrieve the original numeric ID.
     * Validates the format and tag before decoding.
     *
     * @param idWithPrefix The ID string to process (e.g., "txn_...").
     * @return The original long ID.
     * @throws IllegalArgumentException if the ID format is invalid.
     */
    public static long getIdFromHash(String idWithPrefix) {
        // 1. Validate that the ID is not null and starts with the correct prefix.
        if (idWithPrefix == null || !idWithPrefix.toLowerCase().startsWith(ID_PREFIX)) {
            throw new IllegalArgumentException("Invalid ID format. Must start with '" + ID_PREFIX + "'.");
        }

        // 2. Remove the prefix to get the Base64 encoded part.
        String encodedId = idWithPrefix.substring(ID_PREFIX.length());

        // Every failure inside this block, including the tag mismatch below, is rethrown as one
        // generic IllegalArgumentException, so callers see a single error type and message.
        try {
            // 3. Decode the Base64 string.
            byte[] decodedBytes = Base64.decode(encodedId, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String decodedString = new String(decodedBytes, StandardCharsets.UTF_8);

            // 4. Validate the tag and extract the original ID.
            if (decodedString.endsWith(ID_TAG)) {
                String originalIdStr = decodedString.substring(0, decodedString.length() - ID_TAG.length());
                // Anything between the decoded text and the tag that is not a valid long, such as
                // an empty string, throws NumberFormatException.
                return Long.parseLong(originalIdStr);
            } else {
                throw new IllegalArgumentException("ID tag mismatch. The ID is malformed.");
            }
        } catch (Exception e) {
            // Catch potential errors from Base64 decoding or NumberFormatException.
            Log.d("TransactionItem", e.toString(), e);
            throw new IllegalArgumentException("Invalid Transaction ID format", e);
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRecord_id() {
        return record_id;
    }

    public void setRecord_id(long record_id) {
        this.record_id = record_id;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public TransactionEntity getAction() {
        return action;
    }

    public void setAction(TransactionEntity action) {
        this.action = action;
    }

    public TransactionEntity getDirect_object() {
        return direct_object;
    }

    public void setDirect_object(TransactionEntity direct_object) {
        this.direct_object = direct_object;
    }

    public TransactionEntity getIndirect_object() {
        return indirect_object;
    }

    public void setIndirect_object(TransactionEntity indirect_object) {
        this.indirect_object = indirect_object;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public TransactionEntity getPaymentMedia() {
        return paymentMedia;
    }

    public void setPaymentMedia(TransactionEntity paymentMedia) {
        this.paymentMedia = paymentMedia;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
