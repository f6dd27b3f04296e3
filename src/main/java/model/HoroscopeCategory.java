/*
 * A Serializable bean for one horoscope part, so a list of them can travel as an intent extra.
 * compareTo orders by the order field alone, so sorting puts them 1, 2, 3.
 */
package model;

import java.io.Serializable;

/**
 * One part of a horoscope (love, work...), sorted by its order. The rating is null when the
 * horoscope gives none.
 */
public class HoroscopeCategory implements Serializable, Comparable<HoroscopeCategory> {

    private int order;
    private String type;
    private String title;
    private String text;
    private Double rating;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Double getRating() {
        return rating;
    }

    /**
     * Takes a primitive, so once set the rating cannot be set back to null.
     */
    public void setRating(double rating) {
        this.rating = rating;
    }

    @Override
    public int compareTo(HoroscopeCategory other) {
        // Integer.compare avoids the overflow a subtraction could give; equal orders compare as 0
        // and keep their list order under a stable sort.
        return Integer.compare(order, other.order);
    }
}
