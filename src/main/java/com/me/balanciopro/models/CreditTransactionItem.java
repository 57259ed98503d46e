/*
 * Holds one immutable credit point movement built from the history response; every field is set
 * once in the constructor. Getters exist only for name, amount, type, creation time and
 * description. The amount is a plain int, and its direction, credit or debit, is carried
 * separately in type.
 */
package com.me.balanciopro.models;

/**
 * One credit point movement, as returned by the credit history endpoint.
 */
public class CreditTransactionItem {
    private final int id;
    private final String name;
    private final int amount;
    // "credit" or "debit"
    private final String type;
    private final String createdAt;
    private final int userId;
    private final String description;

    public CreditTransactionItem(int id, String name, int amount, String type, String createdAt, int userId, String description) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.type = type;
        this.createdAt = createdAt;
        this.userId = userId;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public int getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDescription() {
        return description;
    }
}
