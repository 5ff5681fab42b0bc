/*
 * Exercises three custom views without a screen by laying them out at fixed sizes and feeding them
 * synthetic touches. The nine-cell gesture grid is checked through its callback, the message-list
 * swipe menu through its pin title, and the looping wheel picker through its select listener.
 * Every callback appends to the shared events list, and each test compares that list in order.
 */
package com.melbevex.ipioffice.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenu;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenuCreator;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenuItem;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenuListView;
import com.melbevex.ipioffice.view.swipemenulistview.SwipeMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 手势密码九宫格、消息列表侧滑菜单的置顶项、循环滚轮选择器。 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();

    /**
     * EXACTLY specs force the size, so the touch coordinates below fall on known cells and rows.
     */
    private static void layout(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all zero; the event is recycled once
        // dispatched.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** NexusActivity 的用法: 九宫格放进 body_layout，回调记下结果 */
    private View gestureGrid(int mode, String savedPwd) {
        FrameLayout body = new FrameLayout(context);
        // The grid matches the 900x1600 body, so each cell is 300 px wide.
        new ContentView(context, 900, 1600, mode, savedPwd, new Drawl.GestureCallBack() {
            public void onGestureSuccess(String pwd) { events.add("ok:" + pwd); }
            public void onConfirmMismatch() { events.add("mismatch"); }
            public void onConfirmAgain() { events.add("again"); }
            public void onGestureTooShort() { events.add("short"); }
            public void onGestureError() { events.add("error"); }
        }).setParentView(body);
        layout(body, 900, 1600);
        return body;
    }

    /** 依次划过格子 cells (0-8，行优先)；900 宽的九宫格每格 300 */
    private static void draw(View grid, int... cells) {
        for (int i = 0; i < cells.length; i++) {
            // Cell centres: cell 5 is column 2, row 1, so x = 150+600 = 750 and y = 150+300 = 450.
            touch(grid, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    150 + 300 * (cells[i] % 3), 150 + 300 * (cells[i] / 3));
        }
        // The up event repeats the last cell, ending the gesture there.
        touch(grid, MotionEvent.ACTION_UP, 150 + 300 * (cells[cells.length - 1] % 3), 150 + 300 * (cells[cells.length - 1] / 3));
    }

    /** GestureLockTest sets and verifies a gesture; here the two refusals while setting it */
    @Test
    public void aShortOrUnmatchedGestureIsRefused() {
        // Mode 1 with no saved password is the setting flow: a first drawing, then a confirmation.
        View setGrid = gestureGrid(1, null);
        // Three cells give "short" and leave the flow at its first step.
        draw(setGrid, 0, 1, 2);
        // Four cells are accepted and the grid asks for the pattern again.
        draw(setGrid, 0, 1, 2, 5);
        // Ending on cell 4 instead of 5 differs from the first pattern, giving "mismatch".
        draw(setGrid, 0, 1, 2, 4);
        assertEquals(Arrays.asList("short", "again", "mismatch"), events);
    }

    @Test
    public void pinMenuItemFollowsRowPinnedState() {
        final List<Recent> recents = new ArrayList<Recent>();
        // Row 0 gets a nonzero top time and row 1 gets "0", the two pin states the menu title
        // depends on.
        for (String topTime : new String[]{"1700000000000", "0"}) {
            Recent recent = new Recent();
            recent.setTopTime(topTime);
            recents.add(recent);
        }
        final BaseAdapter adapter = new BaseAdapter() {
            public int getCount() { return recents.size(); }
            public Object getItem(int position) { return recents.get(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = convertView == null ? new TextView(context) : (TextView) convertView;
                // Fixed 100 px rows, so both rows fit in the 800 px list.
                row.setHeight(100);
                return row;
            }
        };
        // 与 MsgMainActivity 相同的菜单: 置顶、删除，模式 0
        SwipeMenuListView listView = new SwipeMenuListView(context, null);
        listView.setMenuCreator(new SwipeMenuCreator() {
            public void create(SwipeMenu menu) {
                for (String title : new String[]{"置顶", "删除"}) {
                    SwipeMenuItem item = new SwipeMenuItem(context);
                    item.setBackground(new ColorDrawable(Color.LTGRAY));
                    item.setWidth(180);
                    item.setTitle(title);
                    item.setTitleSize(16);
                    item.setTitleColor(Color.BLACK);
                    menu.addMenuItem(item);
                }
            }
        });
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            public boolean onMenuItemClick(SwipeMenuView view, int position, SwipeMenu menu, int index) {
                events.add(position + ":" + index + ":" + view.getTextView().getText());
                return false;
            }
        });
        listView.setAdapter(adapter, 0);
        layout(listView, 720, 800);
        // Item 0 of each row is the pin item; the title read in the click reflects that row's top
        // time.
        menuView(listView, 0).getChildAt(0).performClick();
        menuView(listView, 1).getChildAt(0).performClick();
        // The pinned row offers unpinning, and the unpinned row offers pinning.
        assertEquals(Arrays.asList("0:0:取消置顶", "1:0:置顶"), events);

        recents.get(0).setTopTime("0");
        recents.get(1).setTopTime("1700000000001");
        adapter.notifyDataSetChanged();
        // A second layout makes the rows rebind after notifyDataSetChanged, and the titles swap
        // along with the top times.
        layout(listView, 720, 800);
        assertEquals("置顶", menuView(listView, 0).getTextView().getText().toString());
        assertEquals("取消置顶", menuView(listView, 1).getTextView().getText().toString());
    }

    private static SwipeMenuView menuView(SwipeMenuListView listView, int row) {
        // Child 1 of each row container is its SwipeMenuView.
        return (SwipeMenuView) ((ViewGroup) listView.getChildAt(row)).getChildAt(1);
    }

    @Test
    public void wheelPickerWrapsAroundWhenLooping() {
        List<String> hours = new ArrayList<String>();
        for (int i = 0; i < 24; i++) {
            hours.add(String.format("%02d", i));
        }
        DatePickerView picker = new DatePickerView(context, null);
        FrameLayout parent = new FrameLayout(context);
        parent.addView(picker);
        picker.setData(hours);
        // Starts at 00, the first of 24 items, so with looping the item above it is 23.
        picker.setSelected(0);
        picker.setOnSelectListener(new DatePickerView.OnSelectListener() {
            public void onSelect(String text) { events.add(text); }
        });
        layout(picker, 200, 500); // 5 行，每行 100

        // One row down from 00 wraps to 23; two rows up from 23 pass 00 and stop at 01.
        drag(picker, 100);   // 往下拖一行: 00 的上一项
        drag(picker, -200);  // 往上拖两行
        picker.setIsLoop(false);
        picker.setSelected("00");
        // With looping off, a downward drag at the first item stays on 00 but still reports it.
        drag(picker, 100);   // 不循环时停在第一项
        assertEquals(Arrays.asList("23", "01", "00"), events);
    }

    private static void drag(View view, float dy) {
        // Presses at the vertical middle of the 500 px picker, moves by dy and releases there.
        touch(view, MotionEvent.ACTION_DOWN, 100, 250);
        touch(view, MotionEvent.ACTION_MOVE, 100, 250 + dy);
        touch(view, MotionEvent.ACTION_UP, 100, 250 + dy);
    }
}
