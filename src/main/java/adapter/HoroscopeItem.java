/*
 * Immutable data for one category row; HoroscopeAdapter reads its title, text and rating, and
 * keeps the rating bar hidden when rating is null.
 */
package adapter;

/**
 * A category row of the horoscope list.
 */
public class HoroscopeItem {

    final int order;
    final String title;
    final String text;
    final Double rating;
    final String type;

    public HoroscopeItem(int order, String title, String text, Double rating, String type) {
        this.order = order;
        this.title = title;
        this.text = text;
        this.rating = rating;
        this.type = type;
    }
}
