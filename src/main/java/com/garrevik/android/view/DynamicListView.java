/*
 * Drag-and-drop reordering on a ListView. A long-click listener set up at construction calls
 * startDrag, which draws the pressed row into a bitmap, hides the row and marks its item as
 * dragged. Each later move event shifts that bitmap with the finger, swaps the item with a
 * neighbour in the shared list, scrolls at the edges and redraws. An up or cancel event calls
 * endDrag. mDraggedItem is non-null from startDrag until endDrag and gates every one of these
 * steps.
 */
package com.garrevik.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * List whose sortable rows are reordered by long-pressing a row and dragging it. The row's image
 * follows the finger; when its middle passes a neighbouring sortable row the two items swap
 * places in the list given to setItemList, which must be the list behind the adapter.
 */
public class DynamicListView extends ListView {

    /**
     * Must be the very list the adapter reads, since swaps change it in place and then only notify
     * the adapter; while it is null no drag starts.
     */
    private ArrayList<DynamicListViewItem> mItemList;

    /**
     * The item being dragged, null when no drag is going on.
     */
    private DynamicListViewItem mDraggedItem;
    private BitmapDrawable mHoverCell;
    private Rect mHoverCellBounds;
    private int mHoverCellOriginalTop;
    private int mDownY;
    private int mLastY;

    public DynamicListView(Context context) {
        super(context);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // A true result from startDrag consumes the long press; false (no list, out-of-range
        // position or non-sortable row) leaves it unhandled.
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return startDrag(position, view);
            }
        });
    }

    public void setItemList(ArrayList<DynamicListViewItem> itemList) {
        mItemList = itemList;
    }

    private boolean startDrag(int position, View row) {
        if (mItemList == null || position < 0 || position >= mItemList.size()) {
            return false;
        }
        DynamicListViewItem item = mItemList.get(position);
        if (item.type != DynamicListViewItem.DynamicListViewItemType.ITEM_SORTABLE) {
            return false;
        }

        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        mHoverCell = new BitmapDrawable(getResources(), bitmap);
        mHoverCellOriginalTop = row.getTop();
        mHoverCellBounds = new Rect(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
        mHoverCell.setBounds(mHoverCellBounds);
        // mLastY holds the y of the last down or move event, so the bitmap starts exactly over the
        // row and then follows the finger from there.
        mDownY = mLastY;

        mDraggedItem = item;
        row.setVisibility(INVISIBLE);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mLastY = (int) event.getY();
                // While dragging, the move is consumed here and super never sees it, so the list
                // does not scroll under the finger; only scrollIfAtEdge moves it.
                if (mDraggedItem != null) {
                    // Example: the row began at top 200 and the drag started at y 310; a move to y
                    // 350 puts the bitmap's top at 200 + 350 - 310 = 240.
                    mHoverCellBounds.offsetTo(mHoverCellBounds.left, mHoverCellOriginalTop + mLastY - mDownY);
                    mHoverCell.setBounds(mHoverCellBounds);
                    swapWithNeighbourIfPassed();
                    scrollIfAtEdge();
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDraggedItem != null) {
                    endDrag();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void swapWithNeighbourIfPassed() {
        int position = mItemList.indexOf(mDraggedItem);
        int middle = mHoverCellBounds.centerY();

        // The child index is the adapter position minus the first visible position, and getChildAt
        // gives null for an index off screen. Example: with the item at 3 and first visible 2,
        // child 2 holds position 4, and a swap happens once the bitmap's middle passes that
        // child's top.
        View below = getChildAt(position + 1 - getFirstVisiblePosition());
        if (below != null && middle > below.getTop() && isSortable(position + 1)) {
            swap(position, position + 1);
            return;
        }
        View above = getChildAt(position - 1 - getFirstVisiblePosition());
        if (above != null && middle < above.getBottom() && isSortable(position - 1)) {
            swap(position, position - 1);
        }
    }

    private boolean isSortable(int position) {
        return position >= 0 && position < mItemList.size()
                && mItemList.get(position).type == DynamicListViewItem.DynamicListViewItemType.ITEM_SORTABLE;
    }

    /**
     * The adapter must be a BaseAdapter; its rebind runs layoutChildren, which hides the item's
     * new row.
     */
    private void swap(int from, int to) {
        Collections.swap(mItemList, from, to);
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    /**
     * While the dragged image touches the top or bottom edge, the list scrolls that way.
     */
    private void scrollIfAtEdge() {
        // Example: a 120 px row scrolls 30 px per move event while it touches an edge.
        int step = mHoverCellBounds.height() / 4;
        if (mHoverCellBounds.top <= 0 && canScrollVertically(-1)) {
            smoothScrollBy(-step, 0);
        } else if (mHoverCellBounds.bottom >= getHeight() && canScrollVertically(1)) {
            smoothScrollBy(step, 0);
        }
    }

    private void endDrag() {
        mDraggedItem = null;
        mHoverCell = null;
        mHoverCellBounds = null;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
        invalidate();
    }

    /**
     * Rows are recycled as they are rebound, so the hidden row is worked out again each layout.
     */
    @Override
    protected void layoutChildren() {
        // After the normal layout, the child whose adapter item is the dragged item, compared by
        // identity, is hidden and every other child is shown.
        super.layoutChildren();
        if (mDraggedItem == null) {
            return;
        }
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(getItemAtPosition(first + i) == mDraggedItem ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The bitmap is painted after the children so it lies above them.
        super.dispatchDraw(canvas);
        if (mHoverCell != null) {
            mHoverCell.draw(canvas);
        }
    }
}
