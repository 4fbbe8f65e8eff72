package com.obvifen.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import com.obvifen.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date picker at the bottom of the screen for the birthday, written as {@code yyyy-MM-dd}. Its
 * buttons {@code txt_back} and {@code txt_sure} go to the listener the caller passes.
 */
public class BirthDayPoPuWindow extends PopupWindow {
    private static final String FORMAT = "yyyy-MM-dd";
    private final DatePicker datePicker;

    /**
     * @param birthday the current birthday (a longer date-time text also works), or null
     */
    public BirthDayPoPuWindow(Activity context, View.OnClickListener listener, String birthday) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_birthday, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        view.findViewById(R.id.txt_back).setOnClickListener(listener);
        view.findViewById(R.id.txt_sure).setOnClickListener(listener);
        datePicker = (DatePicker) view.findViewById(R.id.dp_birthday);
        datePicker.setMaxDate(System.currentTimeMillis());
        if (birthday != null) {
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new SimpleDateFormat(FORMAT, Locale.US).parse(birthday));
                datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
            } catch (ParseException e) {
                // Not a date: the picker keeps today.
            }
        }
        setAnimationStyle(R.style.pop_animation);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
    }

    public String getBirthDay() {
        return String.format(Locale.US, "%04d-%02d-%02d", datePicker.getYear(),
                datePicker.getMonth() + 1, datePicker.getDayOfMonth());
    }
}
