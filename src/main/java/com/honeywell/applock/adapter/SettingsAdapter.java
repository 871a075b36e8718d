/*
 * Shows each SettingsBean as a row with a localized label and a checkbox, and writes box changes
 * straight back into the bean. Labels come from nameMap, which turns the bean's name key into a
 * string resource; box changes call onSettingChecked, which stores the new state on the bean and
 * asks the list to redraw.
 */
package com.honeywell.applock.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.honeywell.applock.R;
import com.honeywell.applock.bean.SettingsBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SettingsAdapter extends BaseAdapter {

    private final class SettingsViewHolder{
        TextView nameView;
        CheckBox checkBox;
    }

    private final Context context;

    private final List<SettingsBean> settings;

    /**
     * Fixed map of twelve name keys to label resources; a bean whose name is not a key makes
     * getView throw NullPointerException through requireNonNull.
     */
    private final Map<String, Integer> nameMap = new HashMap<>();

    public SettingsAdapter(Context context, List<SettingsBean> list) {
        this.context = context;
        settings = list;
        nameMap.put("wifisetting", R.string.user_setting_wifi);
        nameMap.put("bluetoothsetting", R.string.user_setting_bluetooth);
        nameMap.put("mobilesetting", R.string.user_setting_mobile);
        nameMap.put("enablenet", R.string.preferences_enable_net);
        nameMap.put("amountsetting", R.string.user_setting_amount);
        nameMap.put("soundsetting", R.string.user_setting_sound);
        nameMap.put("displaysetting", R.string.user_setting_display);
        nameMap.put("storagesetting", R.string.user_setting_storage);
        nameMap.put("batterysetting", R.string.user_setting_battery);
        nameMap.put("keysetting", R.string.user_setting_keymap);
        nameMap.put("scansetting", R.string.user_setting_scan);
        nameMap.put("datesetting", R.string.user_setting_date);
    }

    @Override
    public int getCount() {
        return settings.size();
    }

    @Override
    public Object getItem(int position) {
        return settings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SettingsViewHolder holder;

        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.settings_list_item, null);
            holder = new SettingsViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.setting_name);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        }else{
            holder = (SettingsViewHolder)convertView.getTag();
        }
        // The listener is replaced with one for this position before setChecked runs, so if the
        // box flips while a recycled row is restored, the write goes to this row's bean with the
        // value it already holds, not to the bean the row showed before.
        holder.checkBox.setOnCheckedChangeListener(((buttonView, isChecked) ->onSettingChecked(position, buttonView, isChecked)));

        SettingsBean bean = settings.get(position);
        holder.nameView.setText(context.getString(Objects.requireNonNull(nameMap.get(bean.getName()))));
        holder.checkBox.setChecked(bean.isChecked());

        return convertView;
    }

    /**
     * Uses the position captured when the row was bound, so the update lands on that bean;
     * notifyDataSetChanged then rebinds the visible rows from the beans.
     */
    private void onSettingChecked(int position, CompoundButton buttonView, boolean isChecked) {
            SettingsBean bean = settings.get(position);
            bean.setChecked(isChecked);
            notifyDataSetChanged();
    }
}
