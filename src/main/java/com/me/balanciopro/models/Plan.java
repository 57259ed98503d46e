/*
 * Holds the display content of one plan: title, tagline, emoji icon, credits and price text,
 * call-to-action label, feature lines and an int background type. Only backendId can change after
 * construction.
 */
package com.me.balanciopro.models;

import java.util.List;

public class Plan {
    public final String id;
    /**
     * The constructor does not set this field, so it stays 0 until it is assigned directly.
     */
    public int backendId;
    public final String title;
    public final String tagline;
    public final String iconEmoji;
    public final String creditsText;
    public final String priceText;
    public final String ctaText;
    public final List<String> features;

    public final int backgroundType;

    public Plan(String id,
                String title,
                String tagline,
                String iconEmoji,
                String creditsText,
                String priceText,
                String ctaText,
                List<String> features,
                int backgroundType) {

        this.id = id;
        this.title = title;
        this.tagline = tagline;
        this.iconEmoji = iconEmoji;
        this.creditsText = creditsText;
        this.priceText = priceText;
        this.ctaText = ctaText;
        // The caller's list is stored as it is, so later changes to that list show through
        // features.
        this.features = features;
        this.backgroundType = backgroundType;
    }
}
