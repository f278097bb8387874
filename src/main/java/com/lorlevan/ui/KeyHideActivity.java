/*
 * Lists the keys stored for GlobalParameter.UserId that have a hidden entry, and lets the user
 * unhide them one at a time. onCreate filters the key table into mKeyList, which backs the
 * adapter. Tapping a row opens a confirm dialog that clears the hidden mark and drops the row from
 * the list.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorlevan.adapter.FragmentAccessAdapter;
import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.app.R;
import com.lorlevan.db.LSTO;
import com.lorlevan.utils.GlobalParameter;

import java.util.ArrayList;
import java.util.List;

public class KeyHideActivity extends Activity {
	private static final String TAG = KeyHideActivity.class.getSimpleName();
	private ListView mAccessListView;
	private FragmentAccessAdapter mAdapter;
	private List<GetKeyResponse.KeyInfo> mKeyList;
	private LinearLayout keymanageBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_access_hide);
		mAccessListView = (ListView)findViewById(R.id.accessListView);
		mKeyList = new ArrayList<GetKeyResponse.KeyInfo>();
		mAccessListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showSelectDialog(position);
			}
		});

		List<GetKeyResponse.KeyInfo> tmplist = GlobalParameter.dbmgr.queryStdKeyTable(GlobalParameter.UserId);
		for(GetKeyResponse.KeyInfo keyinfo : tmplist){
			// A key is listed only when LSTO returns a non-null hidden record for its lock UUID;
			// keys without one are skipped.
			if (LSTO.GetInstance().getUserKeysHide(keyinfo.mLockUUID) != null) {
				mKeyList.add(keyinfo);
			}
		}
		if (mAdapter == null) {
			// The adapter is given mKeyList, the same list the confirm dialog later removes rows
			// from.
			mAdapter = new FragmentAccessAdapter(this, mKeyList);
		}
		mAccessListView.setAdapter(mAdapter);
		keymanageBack = (LinearLayout)findViewById(R.id.keymanageBack);
		keymanageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * position is the tapped row's index in mKeyList. It is captured when the dialog opens and
	 * used again on confirm.
	 */
	private void showSelectDialog(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
		builder.setTitle(R.string.cn_unhide_key);
		builder.setMessage(mKeyList.get(position).mKeyTitle);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.cn_cancel, null);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mKeyList != null){
					// The hidden mark is cleared in LSTO by lock UUID before the row is removed,
					// and then the list is redrawn.
					String keyID = mKeyList.get(position).mLockUUID;
					LSTO.GetInstance().setUserKeysUnHide(keyID);
					mKeyList.remove(position);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		AlertDialog mDailog = builder.create();
		mDailog.show();
	}
}
