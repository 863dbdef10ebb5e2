/*
 * RecyclerView decoration that reserves space for the theme's list divider before chosen items and
 * adds margins at the two ends of the list. getItemOffsets sizes the gap for each item and onDraw
 * paints the divider into that gap. Both use the same rule: position 0 never gets a divider, and
 * other items get one when shouldDrawDivider approves, which asks the ViewHolder if it implements
 * DividerAware and otherwise falls back to selectableByDefault.
 */
package teldedor.burmeseradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private int paddingPx, marginPx;
    private boolean hasHeader;
    /**
     * Decides for holders that do not implement DividerAware; it starts as false, so those holders
     * get no divider.
     */
    private boolean selectableByDefault = false;

    public interface DividerAware {
        boolean isDividerEnabled();
    }

    /**
     * Reads the listDivider drawable from the context's theme, rejects any orientation other than
     * the two LinearLayout constants, and uses material_padding both as divider padding and as end
     * margin; with hasHeader set, position 0 is a header and the first item is position 1.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        paddingPx = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        marginPx = paddingPx;
    }

    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        boolean draw;
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(child);
        if (vh instanceof DividerAware) {
            DividerAware da = (DividerAware) vh;
            draw = da.isDividerEnabled();
        } else {
            draw = selectableByDefault;
        }
        return draw;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int childPosition = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();

        int frontOffset = 0, backOffset = 0;
        // With hasHeader and 5 items, position 1 gets marginPx before it and position 4 after it,
        // while the header at 0 gets neither; a position that is both first and last gets only the
        // front margin because of the else-if.
        if (childPosition == (hasHeader?1:0)) { // first item
            frontOffset += marginPx;
        } else if (childPosition == parent.getAdapter().getItemCount() - 1) { // last item
            backOffset += marginPx;
        }

        // A divider adds its thickness plus paddingPx to the front gap. With a 2 px divider and 16
        // px padding and margin, vertical position 1 gets a top offset of 2 + 16 + 16 = 34 and a
        // bottom offset of 0.
        if (childPosition > 0 && shouldDrawDivider(view, parent)) {
            frontOffset += paddingPx;
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + frontOffset, 0, backOffset);
            } else { // orientation == HORIZONTAL
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + frontOffset, 0, backOffset, 0);
            }
        } else {
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, frontOffset, 0, backOffset);
            } else { // orientation == HORIZONTAL
                outRect.set(frontOffset, 0, backOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayout.VERTICAL) {
            final int pl = parent.getPaddingLeft();
            // In a vertical list the divider spans the parent's width inside its left and right
            // padding.
            final int pr = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dw = divider.getIntrinsicHeight();
            // This index counts visible children, not adapter positions; position 0 never gets a
            // divider, matching getItemOffsets.
            for (int i=0; i<childCount; ++i) {
                final View child = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding the rounded translation makes the divider follow an item while it
                    // animates; a translationY of 3.6 gives 4.
                    final int tx = (int)(child.getTranslationY() + 0.5f);
                    // The divider sits at the end of the space reserved in getItemOffsets, just
                    // above the child's margin.
                    final int b = child.getTop() - lp.topMargin + tx;
                    // With a child top of 200, no margin or translation and a 2 px divider, the
                    // bounds run from y 198 to 200.
                    final int t = b - dw;
                    divider.setBounds(pl, t, pr, b);
                    divider.draw(c);
                }
            }
        } else { // orientation == HORIZONTAL
            // Horizontal lists mirror the vertical case: the divider spans the parent's height
            // inside its vertical padding and ends at the child's left edge, less its left margin,
            // plus its rounded translation.
            final int pt = parent.getPaddingTop();
            final int pb = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dw = divider.getIntrinsicWidth();
            for (int i=0; i<childCount; ++i) {
                final View child = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int tx = (int)(child.getTranslationX() + 0.5f);
                    final int r = child.getLeft() - lp.leftMargin + tx;
                    final int l = r - dw;
                    divider.setBounds(l, pt, r, pb);
                    divider.draw(c);
                }
            }
        }
    }
}
