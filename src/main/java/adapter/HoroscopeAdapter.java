/*
 * Shows a mixed list in a RecyclerView, where each element's runtime class picks its row kind: a
 * HoroscopeItem is a category, a NativeAd is an ad row, the string "FOOTER" is the footer and any
 * other object is a header. Every kind uses the same vertical row, built in code, of a bold title,
 * a small five-star rating and a text. Binding hides the parts a kind does not use. The list is
 * held rather than copied, so the caller's changes show once the adapter is notified.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvizo.discovery.scorpio.R;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.List;

/**
 * The horoscope list: the date header (a String), the categories (HoroscopeItem), native ads and
 * the "FOOTER" marker.
 */
public class HoroscopeAdapter extends RecyclerView.Adapter<HoroscopeAdapter.RowHolder> {

    /**
     * View type codes returned by getItemViewType and read back by onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int HEADER = 0;
    private static final int CATEGORY = 1;
    private static final int NATIVE_AD = 2;
    private static final int FOOTER = 3;

    private final Context context;
    private final List<Object> items;

    public HoroscopeAdapter(Context context, List<Object> items, String type) {
        this.context = context;
        this.items = items;
    }

    /**
     * Keeps the three child views so binding does not look them up again; every row kind has the
     * same layout.
     */
    static class RowHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final RatingBar rating;
        final TextView text;

        RowHolder(LinearLayout row, TextView title, RatingBar rating, TextView text) {
            super(row);
            this.title = title;
            this.rating = rating;
            this.text = text;
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof HoroscopeItem) {
            return CATEGORY;
        } else if (item instanceof NativeAd) {
            return NATIVE_AD;
        }
        // Anything that is neither a category nor an ad is a header unless it equals "FOOTER"; a
        // header must be a String, because onBindViewHolder casts it to one.
        return "FOOTER".equals(item) ? FOOTER : HEADER;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels: at density 2.0 this gives 32 px on the sides and 16 px at top
        // and bottom.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        TextView title = new TextView(context);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(title);
        // Indicator-only with half-star steps, so a rating of 3.5 shows three and a half stars and
        // the user cannot change it.
        RatingBar rating = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
        rating.setIsIndicator(true);
        rating.setNumStars(5);
        rating.setStepSize(0.5f);
        row.addView(rating, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView text = new TextView(context);
        row.addView(text);
        // Only ad rows get a background colour; holders are recycled per view type, so the colour
        // stays on ad rows.
        if (viewType == NATIVE_AD) {
            row.setBackgroundColor(0xFFE0E0E0);
        }
        return new RowHolder(row, title, rating, text);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        Object item = items.get(position);
        int viewType = getItemViewType(position);
        // Rows are recycled, so every bind first hides the rating, and hides the text for
        // everything but categories, before showing what the item has.
        holder.rating.setVisibility(View.GONE);
        holder.text.setVisibility(viewType == CATEGORY ? View.VISIBLE : View.GONE);
        if (viewType == CATEGORY) {
            HoroscopeItem category = (HoroscopeItem) item;
            holder.title.setText(category.title);
            // The stored text holds the two characters backslash and n; each pair becomes a real
            // line break, so the text shows on separate lines.
            holder.text.setText(category.text.replace("\\n", "\n"));
            // A null rating leaves the bar hidden, as reset above.
            if (category.rating != null) {
                holder.rating.setRating(category.rating.floatValue());
                holder.rating.setVisibility(View.VISIBLE);
            }
        } else if (viewType == NATIVE_AD) {
            holder.title.setText(R.string.ad_label);
        } else if (viewType == FOOTER) {
            holder.title.setText(R.string.horoscope_footer);
        } else {
            // A header row shows the item itself as its title.
            holder.title.setText((String) item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
