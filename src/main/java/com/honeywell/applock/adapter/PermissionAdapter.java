/*
 * Binds a list of PermissionBean entries to rows that show each entry's type name, reusing rows
 * through a tagged view holder. The list is set through setPermissions and must be set before the
 * adapter is attached, because getCount reads its size directly.
 */
package com.honeywell.applock.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.honeywell.applock.R;
import com.honeywell.applock.bean.PermissionBean;

import java.util.List;

public class PermissionAdapter extends BaseAdapter {

    /**
     * Holds the row's single name view so recycled rows skip the lookup.
     */
    final class PermissionViewHolder {
        TextView nameView;
    }

    private final LayoutInflater inflater;

    private List<PermissionBean> permissions;

    public PermissionAdapter(Context context){
        inflater = LayoutInflater.from(context);
    }

    public void setPermissions(List<PermissionBean> permissions) {
        this.permissions = permissions;
    }

    @Override
    public int getCount() {
        return permissions.size();
    }

    @Override
    public Object getItem(int position) {
        return permissions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Going through getItem means an out-of-range position fails in the list itself; a null
        // element within range is reported as IllegalStateException naming the position.
        PermissionBean data = (PermissionBean)getItem(position);
        if (data == null) {
            throw new IllegalStateException("couldn't move datalist to position " + position);
        }
        PermissionViewHolder holder;
        if(convertView == null){
            holder = new PermissionViewHolder();
            convertView= inflater.inflate(R.layout.permission_list_item, null);
            holder.nameView = (TextView)convertView.findViewById(R.id.permission_name);
            convertView.setTag(holder);
        }else{
            holder = (PermissionViewHolder)convertView.getTag();
        }
        holder.nameView.setText(data.getTypeName());
        return convertView;
    }
}
