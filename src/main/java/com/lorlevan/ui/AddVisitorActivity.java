/*
 * The mode is fixed once in onCreate from the "id" extra: editing fills the fields from the extras
 * and hides the unit spinner, while a new invitation loads the user's units from the server into
 * the spinner. The date buttons fill the time fields through pickDate, and the contact button
 * fills phone and name through onActivityResult. submit checks the fields in order, takes the unit
 * from the spinner only for a new invitation, sends one UpdateVisitorRequest carrying mId, and
 * closes the page on success. Both server calls share one progress dialog.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlevan.adapter.UnitListInfoAdapter;
import com.lorlevan.api.GetUnitListForCurrentUserRequest;
import com.lorlevan.api.GetUnitListForCurrentUserResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.api.UpdateVisitorRequest;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.utils.FormatCheck;
import com.lorlevan.utils.GetContactPhones;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;
import com.lorlevan.utils.UnitInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Invites a visitor (phone, name, remark, first and last day) to one of the user's units, or edits
 * an invitation when VisitorManageActivity passes one in (extra "id" > 0). Both go through
 * UpdateVisitorRequest; id 0 makes a new visitor. The visitor is named by the phone number
 * (visitorId).
 */
public class AddVisitorActivity extends Activity {
	private static final String TAG = "AddVisitorActivity";

	private LinearLayout mBack;
	private EditText mPhone;
	private Button mPhoneButton;
	private EditText mName;
	private EditText mRemark;
	private TextView mStartText;
	private TextView mEndText;
	private Spinner mUnitSpinner;
	private Button mSubmit;
	private ProgressDialog mProgressDialog;

	/**
	 * The adapter holds this same list, so it is refilled in place rather than replaced.
	 */
	private List<UnitInfo> mUnitList = new ArrayList<UnitInfo>();
	private UnitListInfoAdapter mUnitAdapter;

	/**
	 * 0 means a new invitation; any other value taken from the extra means editing, since the code
	 * checks for non-zero rather than positive.
	 */
	private int mId = 0;
	/**
	 * When editing, these come from the extras; for a new invitation they are set from the
	 * selected unit in submit.
	 */
	private String mUnitId;
	private String mHouseId;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back:
					finish();
					break;
				case R.id.visitor_phone_button:
					// Request code 160, matched in onActivityResult.
					startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 160);
					break;
				case R.id.visitor_time_button_start:
					// The start day is fixed to 00:00 and the end day to 23:59, so choosing the
					// same day for both gives a valid range of one whole day.
					pickDate(mStartText, " 00:00");
					break;
				case R.id.visitor_time_button_end:
					pickDate(mEndText, " 23:59");
					break;
				case R.id.visitor_submit:
					submit();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addvisitor);
		mBack = (LinearLayout) findViewById(R.id.back);
		mPhone = (EditText) findViewById(R.id.visitor_phone_edit);
		mPhoneButton = (Button) findViewById(R.id.visitor_phone_button);
		mName = (EditText) findViewById(R.id.visitor_name_edit);
		mRemark = (EditText) findViewById(R.id.visitor_remark_edit);
		mStartText = (TextView) findViewById(R.id.visitor_time_text_start);
		mEndText = (TextView) findViewById(R.id.visitor_time_text_end);
		mUnitSpinner = (Spinner) findViewById(R.id.visitor_unit_spinner);
		mSubmit = (Button) findViewById(R.id.visitor_submit);

		mBack.setOnClickListener(mOnClickListener);
		mPhoneButton.setOnClickListener(mOnClickListener);
		findViewById(R.id.visitor_time_button_start).setOnClickListener(mOnClickListener);
		findViewById(R.id.visitor_time_button_end).setOnClickListener(mOnClickListener);
		mSubmit.setOnClickListener(mOnClickListener);

		Intent intent = getIntent();
		mId = intent.getIntExtra("id", 0);
		if (mId != 0) {
			// editing: the invitation keeps its unit and house
			mUnitId = intent.getStringExtra("unitId");
			mHouseId = intent.getStringExtra("houseId");
			mPhone.setText(intent.getStringExtra("visitorId"));
			mName.setText(intent.getStringExtra("name"));
			mRemark.setText(intent.getStringExtra("remark"));
			mStartText.setText(intent.getStringExtra("startDateStr"));
			mEndText.setText(intent.getStringExtra("endDateStr"));
			mSubmit.setText(R.string.cn_ad_update_visitor);
			// With the spinner hidden, submit never reads it, because mId is not 0.
			mUnitSpinner.setVisibility(View.GONE);
		} else {
			mUnitAdapter = new UnitListInfoAdapter(this, mUnitList);
			mUnitSpinner.setAdapter(mUnitAdapter);
			// The adapter exists only in this branch, and only this branch fetches, so the
			// callback's use of mUnitAdapter always has one.
			getUnitListFromServer();
		}
	}

	private void getUnitListFromServer() {
		// With no network the spinner stays empty, and submit later stops at the select-unit
		// check.
		if (!NetWork.isNetworkAvailable(this)) {
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_network_open);
			return;
		}
		showWaitPd(R.string.cn_ad_get_pass_area);
		AsyncTaskManager.sendServerApiRequest(new GetUnitListForCurrentUserRequest(GlobalParameter.UserId), new AsyncTaskCallback() {
			@Override
			public void onResponse(ResponseBase resp) {
				cancelWaitPd();
				GetUnitListForCurrentUserResponse response = (GetUnitListForCurrentUserResponse) resp;
				// On a null or failed response the list keeps whatever it held.
				if (response == null || !response.getIsSuccess()) {
					MsgBoxUtil.ShowCustomToast(AddVisitorActivity.this, R.string.cn_ad_get_data_error);
					return;
				}
				mUnitList.clear();
				mUnitList.addAll(response.getUnitInfoList());
				mUnitAdapter.notifyDataSetChanged();
				if (mUnitList.isEmpty()) {
					MsgBoxUtil.ShowCustomToast(AddVisitorActivity.this, R.string.cn_ad_get_data_null);
				}
			}
		});
	}

	/** Shows a date picker; the picked day is written as "yyyy-MM-dd" plus the given time. */
	private void pickDate(final TextView target, final String time) {
		Calendar c = Calendar.getInstance();
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months start at 0, hence the +1: month 0, day 5 becomes "-01-05". The
				// zero padding keeps the text sortable for the comparison in submit.
				target.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day) + time);
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void submit() {
		// Spaces are removed before the checks, so the number is both checked and sent without
		// them.
		String phone = mPhone.getText().toString().replace(" ", "");
		String name = mName.getText().toString();
		String start = mStartText.getText().toString();
		String end = mEndText.getText().toString();
		if (phone.isEmpty()) {
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_ad_input_phone);
			return;
		}
		if (!FormatCheck.isPhoneNumFormat(phone)) {
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_ad_input_phone_error);
			return;
		}
		if (name.isEmpty()) {
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_ad_input_name);
			return;
		}
		if (start.isEmpty()) {
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_ad_input_start_time);
			return;
		}
		if (end.isEmpty()) {
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_ad_input_end_time);
			return;
		}
		// both are "yyyy-MM-dd HH:mm", so text order is time order
		if (end.compareTo(start) <= 0) {
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_ad_time_notvalid);
			return;
		}
		if (mId == 0) {
			// Gives null when the unit list is empty or the fetch failed.
			UnitInfo unit = (UnitInfo) mUnitSpinner.getSelectedItem();
			if (unit == null) {
				MsgBoxUtil.ShowCustomToast(this, R.string.cn_ad_select_unit);
				return;
			}
			mUnitId = unit.UnitId;
			mHouseId = unit.HouseId;
		}
		// The network is checked only after every field is valid, so input errors are reported
		// even when offline.
		if (!NetWork.isNetworkAvailable(this)) {
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_network_open);
			return;
		}
		showWaitPd(R.string.cn_ad_submit_visitor);
		// The remark is never checked and may be empty.
		UpdateVisitorRequest request = new UpdateVisitorRequest(GlobalParameter.UserId, phone, mUnitId, name, start, end,
				mRemark.getText().toString(), mHouseId, mId);
		AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
			@Override
			public void onResponse(ResponseBase resp) {
				cancelWaitPd();
				// A null response is treated as a failure to reach the server.
				if (resp == null) {
					Log.e(TAG, "failed to get response");
					MsgBoxUtil.ShowCustomToast(AddVisitorActivity.this, R.string.cn_server_obtain_fail);
				} else if (resp.getIsSuccess()) {
					MsgBoxUtil.ShowCustomToast(AddVisitorActivity.this, R.string.cn_ad_add_success);
					finish();
				} else {
					// On failure the server's own message is shown, and the page stays open so the
					// user can correct and submit again.
					MsgBoxUtil.ShowCustomToast(AddVisitorActivity.this, resp.getResultMsg());
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a missing result is ignored.
		if (requestCode == 160 && resultCode == RESULT_OK && data != null) {
			Uri contactData = data.getData();
			StringBuilder contactName = new StringBuilder();
			// contactName is passed in to be filled with the contact's name, which is used below.
			ArrayList<String> phones = GetContactPhones.getContactPhone(this, contactData, contactName);
			if (phones == null || phones.isEmpty()) {
				MsgBoxUtil.ShowCustomToast(this, R.string.cn_ad_input_phone);
				return;
			}
			// Only the first number is taken, with its spaces removed.
			mPhone.setText(phones.get(0).replace(" ", ""));
			// A name the user has already typed is kept.
			if (mName.getText().length() == 0) {
				mName.setText(contactName.toString());
			}
		}
	}

	private void showWaitPd(int resId) {
		// Created once, then reused by both requests; only the message changes from one call to
		// the next.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this, R.style.dialog_whitebackgrd);
			// Touches outside the dialog don't close it; cancelability is left at its default, so
			// the back key still can.
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(getResources().getString(resId));
		mProgressDialog.show();
	}

	private void cancelWaitPd() {
		// Dismisses only when the dialog is showing, so a callback arriving after the dialog was
		// closed does nothing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
