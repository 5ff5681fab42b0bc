/*
 * Wraps each row of a caller's adapter in a view that slides left to show a strip of buttons, and
 * drives that slide from touch events. setAdapter stores the mode and installs MenuAdapter, which
 * reuses or builds a SwipeRow per position, asks the SwipeMenuCreator to fill a new SwipeMenu, and
 * routes button clicks to OnMenuItemClickListener. Touch handling records the down point, claims
 * the gesture once horizontal motion dominates, moves the row with the finger, and on release
 * snaps it fully open or shut. A single field records the open row, and touching a different row
 * closes it.
 */
package com.melbevex.ipioffice.view.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.melbevex.ipioffice.model.Recent;

/**
 * 可左滑出菜单的列表。每行由 SwipeMenuCreator 生成菜单，点菜单项回调 OnMenuItemClickListener。
 * setAdapter 的 mode: 0 消息列表，第一个菜单项按会话是否置顶显示"置顶"或"取消置顶";
 * 1 账号列表，第一行(当前账号)不能左滑。
 */
public class SwipeMenuListView extends ListView {

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    /**
     * getView treats 0 and 1 specially; other values get neither special case.
     */
    private int mode;
    /**
     * Pixels the finger must travel sideways before a drag counts as a swipe.
     */
    private int touchSlop;
    private float downX, downY;
    /**
     * Row offset at ACTION_DOWN, so dragging an open row continues from its open position instead
     * of jumping to zero.
     */
    private float startOffset;
    /**
     * Set by the first move that passes the slop test and cleared on UP or CANCEL; while it is
     * set, moves shift the row instead of scrolling the list.
     */
    private boolean swiping;
    /**
     * Null when the down point hits no row, a non-SwipeRow view, or a row with swiping disabled;
     * startSwipe then never starts.
     */
    private SwipeRow touchedRow;
    private SwipeRow openRow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    /**
     * getView reads mode, so mode is stored before the wrapper is installed.
     */
    public void setAdapter(ListAdapter adapter, int mode) {
        this.mode = mode;
        super.setAdapter(new MenuAdapter(adapter));
    }

    /**
     * pointToPosition gives an adapter position; subtracting the first visible position turns it
     * into a child index, e.g. position 12 with 10 first visible is child 2.
     */
    private SwipeRow rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeRow && ((SwipeRow) child).swipeEnabled ? (SwipeRow) child : null;
    }

    /** 横向滑动超过阈值时开始拖出菜单 */
    private boolean startSwipe(MotionEvent ev) {
        // With a slop of 16: dx -30, dy 5 starts a swipe; dx -30, dy 40 does not, so vertical
        // scrolling wins. Both directions count, because abs(dx) is tested.
        float dx = ev.getX() - downX, dy = ev.getY() - downY;
        if (!swiping && touchedRow != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            swiping = true;
            // Keeps parent views from intercepting the rest of this gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return swiping;
    }

    /**
     * Runs from both intercept and touch handling, because a DOWN can reach either one; a second
     * run for the same event only repeats the same assignments.
     */
    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        touchedRow = rowAt(downX, downY);
        // Touching the open row itself leaves it open so it can be dragged back.
        if (openRow != null && openRow != touchedRow) {
            openRow.setOffset(0, true);
            openRow = null;
        }
        startOffset = touchedRow == null ? 0 : touchedRow.offset;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            onDown(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            // Taking the gesture here sends the rest of its events to onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Captured before startSwipe so the cancel is sent only on the first swiping move.
                boolean wasSwiping = swiping;
                if (startSwipe(ev)) {
                    if (!wasSwiping) {
                        // 列表本身不再处理这次触摸(取消按下状态和点击)
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    // touchedRow is non-null because startSwipe requires it. Example: start 0,
                    // down at x 300, now at 220 gives offset 80, which setOffset clamps.
                    touchedRow.setOffset(startOffset + downX - ev.getX(), false);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Opens only past half the width: with menuWidth 180, an offset of 100 snaps
                    // to 180 and an offset of 80 snaps to 0.
                    boolean open = touchedRow.offset > touchedRow.menuView.menuWidth / 2f;
                    touchedRow.setOffset(open ? touchedRow.menuView.menuWidth : 0, true);
                    openRow = open ? touchedRow : null;
                    // Consuming the release keeps the list from treating it as a click.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 一行: 左边是原来的内容，右边(控件外)是菜单，左滑时两者一起左移
     */
    private class SwipeRow extends ViewGroup {
        final View content;
        final SwipeMenuView menuView;
        /**
         * Adapter position currently shown; getView refreshes it on every bind, and the click
         * handler reports it.
         */
        int position;
        /**
         * Leftward shift in pixels; setOffset keeps it within 0..menuWidth.
         */
        float offset;
        boolean swipeEnabled = true;

        SwipeRow(View content, SwipeMenuView menuView) {
            super(content.getContext());
            this.content = content;
            this.menuView = menuView;
            addView(content);
            addView(menuView);
        }

        /**
         * Both children move by the same negative translation, so the menu, laid out past the
         * right edge, slides in as the content slides out. offset holds the target at once, even
         * while an animation runs. An unanimated move first cancels running animations so they
         * cannot overwrite it.
         */
        void setOffset(float value, boolean animate) {
            offset = Math.max(0, Math.min(value, menuView.menuWidth));
            if (animate) {
                content.animate().translationX(-offset).setDuration(200);
                menuView.animate().translationX(-offset).setDuration(200);
            } else {
                content.animate().cancel();
                menuView.animate().cancel();
                content.setTranslationX(-offset);
                menuView.setTranslationX(-offset);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutParams lp = content.getLayoutParams();
            // A positive layout height is used exactly; match_parent, wrap_content or no params
            // let the content pick its own height.
            int heightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            int height = content.getMeasuredHeight();
            // The menu gets its summed width and the content's height, so its buttons fill the
            // row's full height.
            menuView.measure(MeasureSpec.makeMeasureSpec(menuView.menuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            content.layout(0, 0, width, content.getMeasuredHeight());
            // The menu starts just outside the row's bounds, and only the translation brings it
            // into view.
            menuView.layout(width, 0, width + menuView.menuWidth, content.getMeasuredHeight());
        }
    }

    /**
     * 把原适配器的每一行包进 SwipeRow
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : null;
            // The wrapped adapter receives the recycled row's content as convertView.
            View content = adapter.getView(position, row == null ? null : row.content, parent);
            // A new row is built when nothing can be reused or the wrapped adapter returned a
            // different view; with no creator set, the menu stays empty.
            if (row == null || row.content != content) {
                SwipeMenu menu = new SwipeMenu();
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new SwipeRow(content, new SwipeMenuView(getContext(), menu));
                final SwipeRow newRow = row;
                // Each listener captures its index and the row, not the position, so it reports
                // whatever position the row shows at click time.
                for (int i = 0; i < newRow.menuView.getChildCount(); i++) {
                    final int index = i;
                    newRow.menuView.getChildAt(i).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A listener returning true keeps the row open; false, or no listener,
                            // slides it shut.
                            if (menuItemClickListener == null || !menuItemClickListener.onMenuItemClick(
                                    newRow.menuView, newRow.position, newRow.menuView.menu, index)) {
                                newRow.setOffset(0, true);
                                if (openRow == newRow) {
                                    openRow = null;
                                }
                            }
                        }
                    });
                }
            }
            // A recycled row keeps its open offset only if it is the open row and still shows the
            // same position; otherwise it snaps shut at once.
            if (row != openRow || row.position != position) {
                row.setOffset(0, false);
                if (row == openRow) {
                    openRow = null;
                }
            }
            row.position = position;
            // In mode 0 the first button's text is reset on every bind: a Recent with isStick true
            // shows the fixed label in the code, and any other item shows the first item's title.
            if (mode == 0 && row.menuView.getChildCount() > 0) {
                Object item = adapter.getItem(position);
                row.menuView.getTextView().setText(item instanceof Recent && ((Recent) item).isStick()
                        ? "取消置顶" : row.menuView.menu.items.get(0).title);
            }
            // Set on every bind because rows are recycled across positions; only position 0 in
            // mode 1 is locked.
            row.swipeEnabled = !(mode == 1 && position == 0);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        /**
         * Observers attach to the wrapped adapter, so its change notices reach the list directly.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        /**
         * Passing view types through means recycled rows come back only for matching types.
         */
        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }

    public interface OnMenuItemClickListener {
        /**
         * Returning true keeps the row open after the click; view is that row's menu, and index
         * counts the buttons from the left.
         */
        boolean onMenuItemClick(SwipeMenuView view, int position, SwipeMenu menu, int index);
    }
}
