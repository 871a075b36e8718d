/*
 * Lists the stored user names and lets the user open one for configuration or create a new one.
 * The list is reloaded from AppDatabase on every onResume, so accounts added in RegisterActivity
 * or changed in UserConfigActivity appear on return. A tap passes the chosen name to
 * UserConfigActivity as CONFIG_NAME.
 */
package com.honeywell.applock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.honeywell.applock.R;
import com.honeywell.applock.adapter.AccountListAdapter;
import com.honeywell.applock.util.AppDatabase;

import java.util.List;

public class ManageUserActivity extends BaseActivity {

	private ListView accountList;

	/**
	 * Same list that is given to the adapter, so a click position indexes it directly. It is null
	 * until the first onResume.
	 */
	private List<String> usernames;

	private AppDatabase appDatabase;

	private AccountListAdapter accountAdapter;

	@Override
	public int getLayoutId() {
		return R.layout.activity_account_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		accountList = (ListView) findViewById(R.id.account_list);

		TextView emptyView = (TextView) findViewById(R.id.empty_view);
		// The empty view shows in place of the list when there are no users.
		accountList.setEmptyView(emptyView);
		appDatabase = AppDatabase.getInstance(this);
		
		accountAdapter = new AccountListAdapter(this);

		accountList.setFooterDividersEnabled(true);

		accountList.setOnItemClickListener((parent, view, position, id) -> onAccountItemClick(parent, view, position, id));

	}

	private void onAccountItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(
				ManageUserActivity.this, UserConfigActivity.class);
		intent.putExtra("CONFIG_NAME", usernames.get(position));
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The create action opens RegisterActivity, and the call still falls through to the
		// default handling.
		if (item.getItemId() == R.id.action_create) {
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		usernames = appDatabase.getUserNames();
		accountAdapter.setAccounts(usernames);
		accountList.setAdapter(accountAdapter);
	}

}
