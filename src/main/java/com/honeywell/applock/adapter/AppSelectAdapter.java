/*
 * Lists apps and shortcuts as rows with an icon, a label and, unless read-only, a checkbox whose
 * state mirrors membership in a selected list handed in by the caller. getView picks the label and
 * icon source by the bean's type, then ticks the box if any selected entry matches. Ticking or
 * unticking a box edits that same list in place through toggleSelection, so the caller sees
 * selection changes without a callback. The row list comes from setAppList and may stay null, in
 * which case the adapter reports zero rows.
 */
package com.honeywell.applock.adapter;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.honeywell.applock.R;
import com.honeywell.applock.bean.AppDataBean;
import com.honeywell.applock.bean.ShortcutBean;
import com.honeywell.applock.shortcuts.graphics.ShortcutIconLoader;
import com.honeywell.applock.util.AppLockManager;

import java.util.List;

/**
 * Class for showing app verbose data such as app name and icon, shortcut is also represented here.
 * Note shortcut id had been stored into class Name field from ShortcutBean class,package name is
 * invalid in this case. while for app data, shortcut related field is invalid here.
 */
public class AppSelectAdapter extends BaseAdapter {

    static class AppViewHolder {
        ImageView iconView;
        TextView nameView;
        CheckBox checkBox;
    }

    private static final String TAG = AppSelectAdapter.class.getSimpleName();

    /**
     * When true, rows hide the checkbox and use the white text color, and getView neither reads
     * nor changes selectedList.
     */
    private final boolean readOnly;

    /**
     * Belongs to the caller and is changed in place by toggleSelection; getView only reads it.
     */
    private final List<AppDataBean> selectedList;

    private final Context context;

    private List<AppDataBean> appList;

    public AppSelectAdapter(Context context, boolean readOnly, List<AppDataBean> selected) {
       this.context = context;
       this.readOnly = readOnly;
       selectedList = selected;
    }

    public void setAppList(List<AppDataBean> list) {
        appList = list;
    }

    @Override
    public int getCount() {
        if (appList != null) {
            return appList.size();
        }else{
            return 0 ;
        }
    }

    @Override
    public Object getItem(int position) {
        return appList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AppViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.app_select_item, null);
            holder = new AppViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.app_name);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.app_status);
            convertView.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }

        // Covers a getView call made while no list is set; the row is returned without binding any
        // data.
        if(appList == null){
            return convertView;
        }

        AppDataBean bean = appList.get(position);

        // The cast relies on every type-1 bean being a ShortcutBean; both label and icon come from
        // its ShortcutInfoCompat.
        if(bean.getType() == 1){

            ShortcutBean shortcutBean = (ShortcutBean)bean;

            holder.nameView.setText(shortcutBean.getShortcutInfoCompat().getLabel());

            LauncherApps launcherApps = (LauncherApps)context.getSystemService(Context.LAUNCHER_APPS_SERVICE);

            launcherApps.getShortcutIconDrawable(shortcutBean.getShortcutInfoCompat().getShortcutInfo(), 480);

            Bitmap bitmap = ShortcutIconLoader.createIconBitmap(shortcutBean.getShortcutInfoCompat(), context, true);

            holder.iconView.setImageBitmap(bitmap);

        }else {

            String appName = bean.getAppName();

            PackageManager packageManager;
            packageManager = context.getPackageManager();

            // If the activity can't be resolved, the error is logged, the row gets the default
            // icon and the name is still set below.
            try {
                // for app icon
                holder.iconView.setImageDrawable(packageManager.getActivityIcon(new ComponentName(bean.getPackageName(), bean.getClassName())));
            } catch (PackageManager.NameNotFoundException e) {
                AppLockManager.logError(TAG, e.getMessage());
                holder.iconView.setImageDrawable(packageManager.getDefaultActivityIcon());
            }
            // for app name
            holder.nameView.setText(appName);
        }

        if (readOnly) {
            holder.checkBox.setVisibility(View.GONE);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.white_color));
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.text_color));
            // a recycled row may still show the previous item's state
            holder.checkBox.setChecked(false);
            // check setting active status
            for (int i = 0; i < selectedList.size(); i++) {
                // Shortcuts match on class name alone, which holds the shortcut id; apps must
                // match both class and package name. The loop never clears a tick, so one match
                // anywhere keeps the box checked.
                if(bean.getType() == 1) {
                    if (bean.getClassName().equals(selectedList.get(i).getClassName())) {
                        holder.checkBox.setChecked(true);
                    }
                }else{
                    if (bean.getClassName().equals(selectedList.get(i).getClassName()) && bean.getPackageName().equals(selectedList.get(i).getPackageName())) {
                        holder.checkBox.setChecked(true);
                    }
                }
            }
            // update setting active status
            holder.checkBox.setOnClickListener((view) -> toggleSelection(holder, bean, view));
        }
        return convertView;
    }

    /**
     * Runs on click, after the checkbox has already flipped, so isChecked gives the new state.
     * Checking appends the bean without looking for an existing copy; unchecking removes every
     * entry that matches by the same rule getView uses, so repeated copies are all cleared.
     */
    private void toggleSelection(AppViewHolder holder, AppDataBean bean,View view) {

        if (holder.checkBox.isChecked()) {

            selectedList.add(bean);

        } else {
            int size = selectedList.size();
            // After a removal the later elements shift left, so i steps back and size shrinks to
            // recheck the same slot. Example: unchecking B in [A, B, B, C] removes index 1, i
            // returns to 1, finds the second B, removes it and ends with [A, C].
            for(int i = 0; i< size; i++){
                if(bean.getType() == 1){
                    if(selectedList.get(i).getClassName().equals(bean.getClassName())){
                        selectedList.remove(selectedList.get(i));
                        size = size - 1;
                        i = i - 1;
                    }
                }else {
                    if (selectedList.get(i).getClassName().equals(bean.getClassName()) && bean.getPackageName().equals(selectedList.get(i).getPackageName())) {
                        selectedList.remove(selectedList.get(i));
                        size = size - 1;
                        i = i - 1;
                    }
                }
            }
        }
    }
}
