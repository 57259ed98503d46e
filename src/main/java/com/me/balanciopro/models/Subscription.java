package com.me.balanciopro.models;

/**
 * A subscription plan as the backend lists it. The id is what payment links and subscribe calls
 * send back.
 */
public class Subscription {
    private final int id;
    private final String name;
    private final String type;
    private final int duration;
    /**
     * An int, so this plan price carries no fractional part, unlike the double price in
     * SingleItem.
     */
    private final int price;

    public Subscription(int id, String name, String type, int duration, int price) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.duration = duration;
        this.price = price;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }
}
