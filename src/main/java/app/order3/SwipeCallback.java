/*
 * Configures drag and swipe for RecyclerView rows through ItemTouchHelper. Direction flags and the
 * long-press-drag switch are fixed at construction, while swiping can be toggled later. A swipe
 * fades and slides the row, then reports its adapter position to onItemSwiped. Subclasses supply
 * onItemSwiped and canDropTo, which decide what happens to swiped rows and where dragged rows may
 * land.
 */
package app.order3;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public abstract class SwipeCallback extends ItemTouchHelper.Callback {
    private boolean longPressDragEnabled = false;
    private boolean swipeEnabled = false;
    /**
     * ItemTouchHelper direction bits, such as LEFT | RIGHT; the same pair applies to every row.
     */
    private int dragFlags = 0;
    private int swipeFlags = 0;

    public SwipeCallback(boolean longPressDragEnabled, boolean swipeEnabled, int dragFlags, int swipeFlags) {
        this.longPressDragEnabled = longPressDragEnabled;
        this.swipeEnabled = swipeEnabled;
        this.dragFlags = dragFlags;
        this.swipeFlags = swipeFlags;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // A zero swipeFlags leaves rows unswipable even when swipeEnabled is true.
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Delegates unchanged, because the drop checks are in onMove.
        return super.canDropOver(recyclerView, viewHolder, target);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition returns NO_POSITION (−1) if the adapter changed before the swipe
        // finished, and removing the row is left to the subclass.
        onItemSwiped(viewHolder.getAdapterPosition());
    }

    public abstract void onItemSwiped(int index);

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    /**
     * Receives the adapter positions of the dragged row and of the row under it.
     */
    public abstract boolean canDropTo(int fromPosition, int toPosition);

    @Override
    public boolean onMove(RecyclerView v, RecyclerView.ViewHolder w, RecyclerView.ViewHolder w2) {
        // A drop is allowed only when both holders return equal getItemViewType() values and canDropTo agrees.
        return w.getItemViewType() == w2.getItemViewType() && canDropTo(w.getAdapterPosition(), w2.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Restores the alpha lowered in onChildDraw, so a returned or recycled row is not drawn
        // faded.
        viewHolder.itemView.setAlpha(1);
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Swipes fade and translate here; other action states are drawn by super. Alpha fades
        // linearly: dX 270 on a 1080-wide item gives 0.75.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            final float alpha = 1 - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Read through isItemViewSwipeEnabled, so the change affects gestures checked after it.
     */
    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
