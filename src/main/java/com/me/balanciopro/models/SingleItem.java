package com.me.balanciopro.models;

/**
 * One row of a single-column list: a title and a price.
 */
public class SingleItem {
    private final String title;
    /**
     * Held as a binary double, so a sum such as 0.1 + 0.2 does not come out exactly 0.3.
     */
    private final double price;

    public SingleItem(String title, double price) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public double getPrice() {
        return price;
    }
}
