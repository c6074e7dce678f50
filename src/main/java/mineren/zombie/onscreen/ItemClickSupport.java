/*
 * Gives every child view of the RecyclerView one shared click listener as that view attaches to
 * the window. On a click, the listener turns the clicked view into its item's adapter position and
 * calls the registered callback. addTo creates the helper, and setOnItemClickListener returns it
 * so the two calls can be chained.
 */
package mineren.zombie.onscreen;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Reports a click on any item of a RecyclerView with that item's adapter position.
 */
public class ItemClickSupport {

    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks that arrive before a listener is set are dropped.
            if (mOnItemClickListener != null) {
                // The position is read at click time rather than fixed when the view attached, so
                // it still matches the item after earlier items were inserted or removed.
                int position = mRecyclerView.getChildViewHolder(v).getAdapterPosition();
                mOnItemClickListener.onItemClicked(mRecyclerView, position, v);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Only views that attach after addTo get the listener, so the helper must be added
                // before the list's items are shown.
                view.setOnClickListener(mOnClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        return new ItemClickSupport(recyclerView);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
