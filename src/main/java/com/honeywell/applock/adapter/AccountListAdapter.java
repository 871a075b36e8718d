/*
 * Feeds a list view with one row per account name, reusing inflated rows through a view holder
 * kept in each row's tag. The list comes from setAccounts and is read directly by getCount,
 * getItem and getView, so it must be set before the adapter is attached to a list. Each row shows
 * the name and a person icon, red for the account named "admin" and green for any other.
 */
package com.honeywell.applock.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.honeywell.applock.R;

import java.util.List;

public class AccountListAdapter extends BaseAdapter {

    /**
     * Caches the row's name and icon views so a recycled row skips the findViewById lookups.
     */
    final class AccountViewHolder {
        TextView nameView;
        ImageView iconView;
    }

    private final Context context;
    private final LayoutInflater inflater;
    private List<String> accounts;

    public AccountListAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setAccounts(List<String> accounts) {
        this.accounts = accounts;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AccountViewHolder holder;
        final String account = accounts.get(position);

        if(convertView == null){
            holder = new AccountViewHolder();
            convertView= inflater.inflate(R.layout.account_list_item, null);
            holder.nameView = (TextView)convertView.findViewById(R.id.account_name);
            holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        }else{
            holder = (AccountViewHolder)convertView.getTag();
        }

        holder.nameView.setText(account);
        // equals is called on the literal, so a null account name falls through to the green icon
        // instead of throwing.
        if("admin".equals(account)) {
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_person_outline_red_24dp));
        }else {
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_person_outline_green_24dp));
        }
        return convertView;
    }
}
