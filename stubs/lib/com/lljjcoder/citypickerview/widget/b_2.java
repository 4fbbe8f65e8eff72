/*
 * Builds the wheels from a_2's settings when a() is called, and refills the city and district
 * wheels whenever a wheel above them turns. Unlike citypickerview, which shows its wheels in a
 * popup window, this stub shows an AlertDialog. On confirm it passes three strings (province,
 * city, district) to onSelected, where the library also passes a fourth, the postcode.
 */
package com.lljjcoder.citypickerview.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for citypickerview's CityPicker (imported under its obfuscated name
 * com.lljjcoder.citypickerview.widget.b_2; not served by any registry): a dialog with three wheels,
 * province, city and district, over a small built-in list, starting at the preset place.
 * a() = show, a(b_3) = setOnCityItemClickListener; b_3 = OnCityItemClickListener.
 * b_2.a_2 = CityPicker.Builder: c(int) textSize, b(String) titleTextColor, a(int) backgroundPop,
 * d/e/f(String) province/city/district, b(int) textColor, b/c/d(boolean) province/city/district
 * cyclic, d(int) visibleItemsCount, e(int) itemPadding, g/h(String) confirm/cancel text colour,
 * a() build. Text size, text colour, visible count and padding are accepted but not applied.
 */
public class b_2 {

    public interface b_3 {
        void onSelected(String... citySelected);

        void onCancel();
    }

    /** province -> city -> districts */
    private static final Map<String, Map<String, String[]>> PLACES = new LinkedHashMap<>();

    static {
        Map<String, String[]> beijing = new LinkedHashMap<>();
        beijing.put("北京市", new String[]{"东城区", "西城区", "朝阳区", "海淀区", "丰台区"});
        PLACES.put("北京市", beijing);
        Map<String, String[]> shanghai = new LinkedHashMap<>();
        shanghai.put("上海市", new String[]{"黄浦区", "徐汇区", "静安区", "浦东新区"});
        PLACES.put("上海市", shanghai);
        Map<String, String[]> guangdong = new LinkedHashMap<>();
        guangdong.put("广州市", new String[]{"越秀区", "海珠区", "天河区"});
        guangdong.put("深圳市", new String[]{"福田区", "罗湖区", "南山区"});
        PLACES.put("广东省", guangdong);
        Map<String, String[]> zhejiang = new LinkedHashMap<>();
        zhejiang.put("杭州市", new String[]{"上城区", "拱墅区", "西湖区"});
        zhejiang.put("宁波市", new String[]{"海曙区", "江北区", "鄞州区"});
        PLACES.put("浙江省", zhejiang);
    }

    private final a_2 options;
    private b_3 listener;

    private b_2(a_2 options) {
        this.options = options;
    }

    public void a(b_3 listener) {
        this.listener = listener;
    }

    public void a() {
        Context context = options.context;
        final NumberPicker province = new NumberPicker(context);
        final NumberPicker city = new NumberPicker(context);
        final NumberPicker district = new NumberPicker(context);
        final String[] provinces = PLACES.keySet().toArray(new String[0]);
        fill(province, provinces, options.province, options.provinceCyclic);
        fill(city, cities(provinces[province.getValue()]), options.city, options.cityCyclic);
        fill(district, districts(provinces[province.getValue()], currentCity(provinces, province, city)),
                options.district, options.districtCyclic);
        province.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fill(city, cities(provinces[newVal]), null, options.cityCyclic);
                fill(district, districts(provinces[newVal], currentCity(provinces, province, city)), null,
                        options.districtCyclic);
            }
        });
        city.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fill(district, districts(provinces[province.getValue()], currentCity(provinces, province, city)),
                        null, options.districtCyclic);
            }
        });

        LinearLayout wheels = new LinearLayout(context);
        LinearLayout.LayoutParams third = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        wheels.addView(province, third);
        wheels.addView(city, third);
        wheels.addView(district, third);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("选择地区")
                .setView(wheels)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onSelected(provinces[province.getValue()],
                                    currentCity(provinces, province, city),
                                    district.getDisplayedValues()[district.getValue()]);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .create();
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // Only the alpha of backgroundPop is used here, as the dim amount; its colour is
            // dropped, where the library paints the colour as the popup's background. The default
            // 0xa0000000 has alpha 160, so the screen is dimmed to 160 / 255, about 0.63.
            dialog.getWindow().setDimAmount(Color.alpha(options.backgroundPop) / 255f);
        }
        if (options.confirmTextColor != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(options.confirmTextColor));
        }
        if (options.cancelTextColor != null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor(options.cancelTextColor));
        }
    }

    private static String[] cities(String province) {
        return PLACES.get(province).keySet().toArray(new String[0]);
    }

    private static String[] districts(String province, String city) {
        return PLACES.get(province).get(city);
    }

    private static String currentCity(String[] provinces, NumberPicker province, NumberPicker city) {
        return cities(provinces[province.getValue()])[city.getValue()];
    }

    /** Shows values on the wheel, at preset when it is one of them, else at the first. */
    private static void fill(NumberPicker picker, String[] values, String preset, boolean cyclic) {
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setValue(Math.max(0, Arrays.asList(values).indexOf(preset)));
        picker.setWrapSelectorWheel(cyclic);
    }

    public static class a_2 {

        private final Context context;
        private String province;
        private String city;
        private String district;
        private boolean provinceCyclic = true;
        private boolean cityCyclic = true;
        private boolean districtCyclic = true;
        private int backgroundPop = 0xa0000000;
        private String confirmTextColor;
        private String cancelTextColor;

        public a_2(Context context) {
            this.context = context;
        }

        /** textSize: not applied */
        public a_2 c(int textSize) {
            return this;
        }

        /** titleTextColor: not applied */
        public a_2 b(String titleTextColor) {
            return this;
        }

        /** backgroundPop: the shade behind the picker (its alpha dims the screen) */
        public a_2 a(int backgroundPop) {
            this.backgroundPop = backgroundPop;
            return this;
        }

        public a_2 d(String province) {
            this.province = province;
            return this;
        }

        public a_2 e(String city) {
            this.city = city;
            return this;
        }

        public a_2 f(String district) {
            this.district = district;
            return this;
        }

        /** textColor: not applied */
        public a_2 b(int textColor) {
            return this;
        }

        public a_2 b(boolean provinceCyclic) {
            this.provinceCyclic = provinceCyclic;
            return this;
        }

        public a_2 c(boolean cityCyclic) {
            this.cityCyclic = cityCyclic;
            return this;
        }

        public a_2 d(boolean districtCyclic) {
            this.districtCyclic = districtCyclic;
            return this;
        }

        /** visibleItemsCount: not applied */
        public a_2 d(int visibleItemsCount) {
            return this;
        }

        /** itemPadding: not applied */
        public a_2 e(int itemPadding) {
            return this;
        }

        public a_2 g(String confirmTextColor) {
            this.confirmTextColor = confirmTextColor;
            return this;
        }

        public a_2 h(String cancelTextColor) {
            this.cancelTextColor = cancelTextColor;
            return this;
        }

        public b_2 a() {
            return new b_2(this);
        }
    }
}
