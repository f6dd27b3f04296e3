/*
 * Stand-in for AndroidX's LinearLayoutManager (see RecyclerView): the rows in a vertical list.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    private final Context context;

    public LinearLayoutManager(Context context) {
        this.context = context;
    }

    @Override
    View layoutRows(RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        // Every row is built at once in one vertical list, while AndroidX's manager creates and
        // recycles only the rows in view.
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int position = 0; position < adapter.getItemCount(); position++) {
            list.addView(adapter.createRow(list, position));
        }
        return list;
    }
}
