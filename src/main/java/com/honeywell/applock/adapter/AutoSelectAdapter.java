/*
 * Shows a fixed list of apps, each with its activity icon, name and a checkbox, and keeps a
 * selected list from the caller in step with the boxes. The checked state lives on each bean:
 * getView sets it when the bean matches a selected entry and copies it to the checkbox, while
 * toggleSelection sets or clears it together with adding or removing the list entry. The app list
 * is fixed at construction.
 */
package com.honeywell.applock.adapter;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.honeywell.applock.R;
import com.honeywell.applock.bean.AppDataBean;
import com.honeywell.applock.util.AppLockManager;

import java.util.List;

public class AutoSelectAdapter extends BaseAdapter {

    static class AutoViewHolder {
        TextView nameView;
        ImageView iconView;
        CheckBox checkBox;
    }

    private static final String TAG = AutoSelectAdapter.class.getSimpleName();

    /**
     * May be null, in which case getCount reports zero rows.
     */
    private final List<AppDataBean> autoList;

    private final Context context;

    private final List<AppDataBean> selectedList;

    public AutoSelectAdapter(List<AppDataBean> list , Context context, List<AppDataBean> selectedList) {
        autoList = list;
        this.context = context;
        this.selectedList = selectedList;
    }

    @Override
    public int getCount() {
        if (autoList != null) {
            return autoList.size();
        }else{
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return autoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AutoViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.auto_select_item, null);
            holder = new AutoViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.auto_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.auto_name);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.auto_status);
            convertView.setTag(holder);
        } else {
            holder = (AutoViewHolder) convertView.getTag();
        }

        AppDataBean bean = autoList.get(position);
        String appName = bean.getAppName();
        PackageManager packageManager;
        packageManager = context.getPackageManager();

        try {
            // The icon comes from the activity named by package and class; if that lookup fails,
            // the error is logged and the default activity icon is shown.
            holder.iconView.setImageDrawable(packageManager.getActivityIcon(new ComponentName(bean.getPackageName(), bean.getClassName())));
        } catch (PackageManager.NameNotFoundException e) {
            AppLockManager.logError(TAG, e.getMessage());
            holder.iconView.setImageDrawable(packageManager.getDefaultActivityIcon());
        }
        holder.nameView.setText(appName);
        // The loop only sets the flag and never clears it; clearing is left to toggleSelection,
        // which does it together with removing the list entry.
        for (int i = 0; i < selectedList.size(); i++) {
            if (bean.getClassName().equals(selectedList.get(i).getClassName()) && bean.getPackageName().equals(selectedList.get(i).getPackageName())) {
                bean.setChecked(true);
            }
        }
        // A click listener, unlike a checked-change listener, does not fire on the setChecked call
        // below, so restoring the box on a recycled row cannot add or remove selection entries.
        holder.checkBox.setOnClickListener((view)->toggleSelection(holder, bean, view));
        holder.checkBox.setChecked(bean.isChecked());
        return convertView;
    }

    /**
     * Runs after the click has flipped the box, so isChecked is the new state; the bean flag and
     * the selected list are updated together. Checking appends without testing for an existing
     * copy.
     */
    private void toggleSelection(AutoViewHolder holder,AppDataBean bean, View view) {
        if (holder.checkBox.isChecked()) {
            bean.setChecked(true);
            selectedList.add(bean);
        } else {
            bean.setChecked(false);
            int size = selectedList.size();
            for(int i = 0; i< size; i++){
                // Unchecking removes entries that match on class and package, as getView does.
                // Stepping i back keeps the scan on the element that shifted into slot i.
                if(selectedList.get(i).getClassName().equals(bean.getClassName()) && selectedList.get(i).getPackageName().equals(bean.getPackageName())){
                    selectedList.remove(selectedList.get(i));
                    size = size - 1;
                    i = i - 1;
                }
            }
        }
    }
}
