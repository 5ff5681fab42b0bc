/*
 * Lets the user pick an hour and minute for a clock-in or clock-out reminder and returns the
 * choice to the caller as a "yyyy-MM-dd HH:mm" string. onCreate reads the reminder type, then
 * initViews sets the time bounds, fills both looping wheels from those bounds, attaches listeners
 * and finally calls setSelected with the current time, which refills the wheels with every hour
 * and minute. The shared selectedTime calendar is written by both wheel listeners and by
 * setSelected. onClick formats it when the user confirms.
 */
package com.melbevex.ipioffice.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.dao.ClockRemindDao;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.DatePickerView;
import statusbar.StatusBarUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 提醒设置
 *
 */
public class ClockRemindSetActivity extends Activity implements OnClickListener {
    /**
     * Created in getBundleExtras but not read anywhere in the code shown here.
     */
    private ClockRemindDao clockRemindDao;
    /**
     * 0 gives the clock-in title and 1 the clock-out title. Any other value leaves the title text
     * unchanged.
     */
    private int clockType; // 类型，上班、下班
    /**
     * 控件滑动类型，3按位操作，HOUR为1，MINUTE为10，3就代表支持时分都滑动
     */
    private int scrollType = SCROLL_TYPE.HOUR.value
            | SCROLL_TYPE.MINUTE.value;

    /**
     * Holds zero-padded strings such as "07", so the list entries and the listener text can be
     * parsed back with Integer.parseInt.
     */
    private ArrayList<String> hourList;// 时数据
    private ArrayList<String> minuteList;// 分数据

    private DatePickerView hourPicker;
    private DatePickerView minutePicker;

    private int startHour, startMinute;// 起始时分
    private int endHour, endMinute;// 结束时分

    /**
     * 开始时间跟结束时间中的小时是否不同
     */
    private boolean isContainHour;
    /** 开始时间小时与结束时小时相同时的结果，只有这个时候分会生效 */
    private boolean isSingleHour;

    /**
     * Its date part comes from startTime in initTimes, and later code changes only its hour and
     * minute. The returned string therefore keeps the date of startTime.
     */
    private Calendar selectedTime;
    private Calendar startTime;
    private Calendar endTime;

    /**
     * 将数字转成String数据
     */
    private String getData(int data) {
        // Pads single digits, so 7 becomes "07" and 12 stays "12".
        return data < 10 ? "0" + String.valueOf(data) : String.valueOf(data);
    }

    private void getBundleExtras() {
        clockType = getIntent().getIntExtra("clockType", 0);
        clockRemindDao = new ClockRemindDao(this);
    }

    private void bounce(View v) {
        // Over 200 ms the view fades out and back in while growing to 1.3 times its size and
        // returning, as a visual cue that the wheel value has changed.
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0f, 1f);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.3f, 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.3f, 1f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v, alpha, scaleX, scaleY);
        animator.setDuration(200);
        animator.start();
    }

    private void initViews() {
        ImageView leftBack = (ImageView) findViewById(R.id.img_activity_left);
        leftBack.setImageResource(R.drawable.back_selector);
        leftBack.setOnClickListener(this);
        RelativeLayout cancelLayout = (RelativeLayout) findViewById(R.id.rl_left);
        cancelLayout.setOnClickListener(this);

        TextView headTitle = (TextView) findViewById(R.id.tv_activity_title);
        // getBundleExtras must run before this line so that clockType is already read from the
        // intent.
        if (clockType == 0) {
            headTitle.setText(getString(R.string.clock_in_remind_set));
        } else if (clockType == 1) {
            headTitle.setText(getString(R.string.clock_out_remind_set));
        }

        TextView okButton = (TextView) findViewById(R.id.tv_activity_right);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(this);
        RelativeLayout layout_right = (RelativeLayout) findViewById(R.id.rl_right);
        layout_right.setOnClickListener(this);

        hourPicker = (DatePickerView) findViewById(R.id.dpv_h);
        hourPicker.setIsLoop(true);
        minutePicker = (DatePickerView) findViewById(R.id.dpv_m);
        minutePicker.setIsLoop(true);

        selectedTime = Calendar.getInstance();
        startTime = Calendar.getInstance();
        endTime = Calendar.getInstance();

        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm", Locale.CHINA);
        try {
            // The hour and minute of these bounds drive initTimes. Here they are 00:00 and 23:59,
            // so startHour 0 differs from endHour 23 and isContainHour becomes true.
            startTime.setTime(format.parse("2010-01-01 00:00"));
            endTime.setTime(format.parse("2030-12-31 23:59"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Must run before initPickViews, because the lists are built from the hour and minute
        // fields computed here.
        initTimes();
        initPickViews();

        initListener();

        // Runs last, so the current time overrides the index-0 selection that addData makes.
        setSelected(StringUtil.formatNow("yyyy-MM-dd HH:mm"));

    }

    /**
     * 初始化时间对象数据
     */
    private void initTimes() {
        startHour = startTime.get(Calendar.HOUR_OF_DAY);
        startMinute = startTime.get(Calendar.MINUTE);

        endHour = endTime.get(Calendar.HOUR_OF_DAY);
        endMinute = endTime.get(Calendar.MINUTE);

        isContainHour = startHour != endHour;
        // If both hour and minute are equal, both flags are false and initPickViews leaves both
        // lists empty.
        isSingleHour = !isContainHour && startMinute != endMinute;

        selectedTime.setTime(startTime.getTime());
    }

    private void initPickViews() {
        initArrays();

        // The hours run from startHour to endHour, but the minutes run from startMinute to 59
        // rather than to endMinute. With the bounds used here this gives 00–23 and 00–59.
        if (isContainHour) {
            // When a unit's bit is missing from scrollType, its wheel holds only the start value.
            if ((scrollType & SCROLL_TYPE.HOUR.value) != SCROLL_TYPE.HOUR.value) {
                hourList.add(getData(startHour));
            } else {
                for (int i = startHour; i <= endHour; i++) {
                    hourList.add(getData(i));
                }
            }
            if ((scrollType & SCROLL_TYPE.MINUTE.value) != SCROLL_TYPE.MINUTE.value) {
                minuteList.add(getData(startMinute));
            } else {
                for (int i = startMinute; i <= 59; i++) {
                    minuteList.add(getData(i));
                }
            }
        } else {
            // Here the hours are equal, so there is one hour entry and the minutes run from
            // startMinute to endMinute.
            if (isSingleHour) {
                hourList.add(getData(startHour));

                if ((scrollType & SCROLL_TYPE.MINUTE.value) != SCROLL_TYPE.MINUTE.value) {
                    minuteList.add(getData(startMinute));
                } else {
                    for (int i = startMinute; i <= endMinute; i++) {
                        minuteList.add(getData(i));
                    }
                }
            }
        }
        addData();
    }

    private void initArrays() {
        // Reuses the existing lists on later calls instead of creating new ones.
        if (hourList == null) {
            hourList = new ArrayList<String>();
        }
        if (minuteList == null) {
            minuteList = new ArrayList<String>();
        }
        hourList.clear();
        minuteList.clear();
    }

    private void addData() {
        hourPicker.setData(hourList);
        minutePicker.setData(minuteList);

        // Starts each wheel on its first entry, which is the start bound.
        hourPicker.setSelected(0);
        minutePicker.setSelected(0);

        updateAllowScroll();
    }

    private void initListener() {
        hourPicker.setOnSelectListener(new DatePickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                // The picker text is a padded entry, so "09" parses to 9.
                int hour = Integer.parseInt(text);
                selectedTime.set(Calendar.HOUR_OF_DAY, hour);
            }
        });

        minutePicker.setOnSelectListener(new DatePickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                int minute = Integer.parseInt(text);
                selectedTime.set(Calendar.MINUTE, minute);
            }
        });
    }

    private void updateAllowScroll() {
        // A wheel scrolls only when its list has more than one entry and its bit is set in
        // scrollType.
        hourPicker.setCanScroll(hourList.size() > 1 && (scrollType & SCROLL_TYPE.HOUR.value) == SCROLL_TYPE.HOUR.value);
        minutePicker.setCanScroll(minuteList.size() > 1 && (scrollType & SCROLL_TYPE.MINUTE.value) == SCROLL_TYPE.MINUTE.value);
    }

    public void setSelected(String stringTime) {
        // If the input does not split into exactly two space-separated parts, no wheel changes and
        // only the scroll flags are refreshed.
        String[] dateAndTime = stringTime.split(" ");// 将“yyyy-MM-dd
        // HH:mm”形式的字符串转为String数组
        if (dateAndTime.length == 2) {
            String time_hm = dateAndTime[1];// “HH:mm”
            // For "09:05", time_list[0] is "09", giving hour 9, and time_list[1] is "05", giving
            // minute 5.
            String[] time_list = time_hm.split(":");// 将“HH:mm”转为String数组
            if ((scrollType & SCROLL_TYPE.HOUR.value) == SCROLL_TYPE.HOUR.value) {
                // Replaces whatever bounded range initPickViews built with every hour of the day.
                hourList.clear();
                for (int i = 0; i <= 23; i++) {
                    hourList.add(getData(i));
                }
                hourPicker.setData(hourList);
                // Selects by string, so the argument must match a padded list entry.
                hourPicker.setSelected(time_list[0]);
                selectedTime.set(Calendar.HOUR_OF_DAY,
                        Integer.parseInt(time_list[0]));
                bounce(hourPicker);
            }

            if ((scrollType & SCROLL_TYPE.MINUTE.value) == SCROLL_TYPE.MINUTE.value) {
                minuteList.clear();
                for (int i = 0; i <= 59; i++) {
                    minuteList.add(getData(i));
                }
                minutePicker.setData(minuteList);
                minutePicker.setSelected(time_list[1]);
                selectedTime
                        .set(Calendar.MINUTE, Integer.parseInt(time_list[1]));
                bounce(minutePicker);
            }
        }

        updateAllowScroll();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_activity_left:
            case R.id.rl_left:// 返回
                finish();
                break;
            case R.id.tv_activity_right:// 保存
            // The icon and its container layout are both wired to the same save action, so a tap
            // on either one confirms the choice.
            case R.id.rl_right:
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm", Locale.CHINA);
                String time = sdf.format(selectedTime.getTime());// 区域格式化日期
                Intent intent = new Intent();
                intent.putExtra("time", time);
                // The caller receives result code 200 with the formatted time under the "time"
                // extra.
                setResult(200, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the shared activity stack. onDestroy removes it again.
        ActivityStack.getInstance().addActivity(this);
        // setContentView must come before initViews, because initViews looks up views by id.
        setContentView(R.layout.activity_clock_remind_set);
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
        getBundleExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Marks this activity as the current context each time it returns to the foreground.
        ActivityStack.getInstance().setCurrentContext(this);
        super.onResume();
    }

    public enum SCROLL_TYPE {
        /**
         * The values are bit flags that are combined with OR and tested with a mask, for example
         * (3 & 2) == 2 for the minute bit.
         */
        HOUR(0x01), MINUTE(0x02);
        SCROLL_TYPE(int value) {
            this.value = value;
        }

        public int value;
    }
}
