/*
 * Stand-in for AndroidX's RecyclerView: it is served only as an AAR whose resources need
 * attributes Debian's aapt cannot link. A scrolling view whose layout manager rebuilds all rows
 * when the adapter's data changes.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {

    private LayoutManager layoutManager;
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        rebuild();
    }

    void rebuild() {
        // Every row is rebuilt from scratch with a fresh ViewHolder, while AndroidX reuses holders
        // and rebinds them. A null layout manager or adapter throws here, while AndroidX skips
        // layout.
        removeAllViews();
        addView(layoutManager.layoutRows(this, adapter));
    }

    public abstract static class LayoutManager {
        abstract View layoutRows(RecyclerView recyclerView, Adapter adapter);
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }

        View createRow(ViewGroup parent, int position) {
            VH holder = onCreateViewHolder(parent, getItemViewType(position));
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
