/*
 * Collects a repair or report request (a type from the radio group, a title, a description and at
 * least one photo) and sends it to the server for the community named in the launch intent. The
 * photo list is a public static field that the grid adapter displays and that the submit path
 * reads from. Tapping the grid opens AlbumActivity or GalleryActivity. Submitting validates the
 * input, shows a wait dialog and sends one asynchronous request. The callback dismisses the dialog
 * and either closes the screen on success or shows the server's message.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.lorlevan.adapter.RepairReportAdapter;
import com.lorlevan.api.CommunityMaintenanceRequest;
import com.lorlevan.api.CommunityMaintenanceResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.ImageItem;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;

import java.util.ArrayList;

public class RepairReportActivity extends Activity {
	private static final String	TAG					= "RepairReportActivity";
	public static final int		MAX_IMAGE_NUM		= 1;
	/**
	 * Because it is static, this list outlives any one instance. onCreate clears it so each new
	 * report starts empty, and the same list is handed to the adapter, the grid click handler and
	 * the request builder.
	 */
	public static ArrayList<ImageItem>	tempSelectBitmapList = new ArrayList<ImageItem>();

	private ProgressDialog		mProgressDialog;
	private RadioGroup			mRadioGroup;
	private EditText			mQuestionTitle;
	private EditText			mQuestionContent;
	private Button				mCommitButton;
	private GridView			mGridView;
	private LinearLayout		mBack;
	private RepairReportAdapter	mAdapter;
	/**
	 * Holds 0 when the repairRepairRb button is checked and 1 for repairReportRb. It starts at 0
	 * and is sent unchanged as the request type.
	 */
	private int					mType				= 0;
	/**
	 * Read from the "communityinfo_uuid" intent extra. A null or empty value blocks submission
	 * with a toast.
	 */
	private String				mThisComUUID;

	private View.OnClickListener	mOnClickListener	= new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															// The commit checks run in a fixed order: network,
															// community, title, content, then photo. The first
															// one that fails shows its toast and breaks out, so
															// the request is sent only when all of them pass.
															switch (v.getId()) {
																case R.id.repairBack:
																	onBackPressed();
																	break;
																case R.id.repairCommit:
																	if (!NetWork.isNetworkAvailable(RepairReportActivity.this)) {
																		MsgBoxUtil.ShowCustomToast(RepairReportActivity.this,R.string.cn_network_open);
																		break;
																	}
																	if (mThisComUUID == null || mThisComUUID.isEmpty()) {
																		MsgBoxUtil.ShowCustomToast(RepairReportActivity.this,R.string.cn_rra_no_community_info);
																		break;
																	}
																	String strTitle = mQuestionTitle.getText().toString();
																	String strContent = mQuestionContent.getText().toString();

																	if (strTitle == null || strTitle.isEmpty()) {
																		MsgBoxUtil.ShowCustomToast(RepairReportActivity.this,R.string.cn_rra_input_question_title);
																		break;
																	}

																	if (strContent == null || strContent.isEmpty()) {
																		MsgBoxUtil.ShowCustomToast(RepairReportActivity.this,R.string.cn_rra_input_question_content);
																		break;
																	}

																	// requestServertoCommnit reads element 0 of this
																	// list, so this check also keeps that get(0) from
																	// throwing on an empty list.
																	if (tempSelectBitmapList.size() == 0) {
																		MsgBoxUtil.ShowCustomToast(RepairReportActivity.this,R.string.cn_rra_atleast_onephoto);
																		break;
																	}

																	requestServertoCommnit();
																	break;
																default:
																	break;
															}
														}
													};

	private void widgetInit() {
		mBack = (LinearLayout) findViewById(R.id.repairBack);
		mRadioGroup = (RadioGroup) findViewById(R.id.repairRadioGroup);
		mQuestionTitle = (EditText) findViewById(R.id.repairQuestionTitle);
		mQuestionContent = (EditText) findViewById(R.id.repairQuestionContent);
		mQuestionContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		mQuestionContent.setSelection(mQuestionContent.getText().length(),mQuestionContent.getText().length());
		mGridView = (GridView) findViewById(R.id.repairImage);
		mCommitButton = (Button) findViewById(R.id.repairCommit);

		mBack.setOnClickListener(mOnClickListener);
		mCommitButton.setOnClickListener(mOnClickListener);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long lid) {
				// A position equal to the list size is the cell just past the last photo. For
				// example, with one photo, position 1 opens AlbumActivity, while position 0 opens
				// GalleryActivity with "ID" set to 0.
				if (position == tempSelectBitmapList.size()) {
					Intent intent = new Intent(RepairReportActivity.this,AlbumActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(RepairReportActivity.this,GalleryActivity.class);
					// "position" goes out as the string "1", and "ID" carries the tapped index as
					// an int.
					intent.putExtra("position", "1");
					intent.putExtra("ID", position);
					startActivity(intent);

				}
			}
		});

		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				switch (id) {
					case R.id.repairRepairRb:
						mType = 0;
						break;
					case R.id.repairReportRb:
						mType = 1;
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repairreport);

		// Cleared before the adapter is built, so leftover photos from an earlier report never
		// show up or get submitted.
		tempSelectBitmapList.clear();
		widgetInit();

		if (getIntent() != null) mThisComUUID = getIntent().getStringExtra("communityinfo_uuid");
		if (mAdapter == null) {
			mAdapter = new RepairReportAdapter(RepairReportActivity.this,tempSelectBitmapList);
		}
		mGridView.setAdapter(mAdapter);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mAdapter.update();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the grid from the shared list every time the screen comes back to the front, for
		// example after an AlbumActivity or GalleryActivity started from the grid closes.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The title and content are read again from the fields rather than reused from the click
	 * handler. Together with the user id, community UUID and mType, they form one request. A null
	 * response only logs an error and leaves the form as it is, so the user can tap commit again.
	 */
	private void requestServertoCommnit() {
		showWaitPd(R.string.cn_rra_commiting);

		// Only the first photo's path is sent, even if the list holds more.
		String image_path = tempSelectBitmapList.get(0).getImagePath();

		CommunityMaintenanceRequest request = new CommunityMaintenanceRequest(GlobalParameter.UserId,mThisComUUID, mType, mQuestionTitle.getText().toString(),mQuestionContent.getText().toString(), image_path);
		AsyncTaskManager.sendServerApiRequest(request,new AsyncTaskCallback() {
			@Override
			public void onResponse(ResponseBase resp) {
				// The dialog is dismissed before the response is inspected, so it closes on null,
				// success and failure alike.
				cancelWaitPd();

				if (resp == null) {
					Log.e(TAG, "failed to get response");
					return;
				}

				CommunityMaintenanceResponse response = (CommunityMaintenanceResponse) resp;
				if (response.getIsSuccess()) {
					MsgBoxUtil.ShowCustomToast(RepairReportActivity.this,R.string.cn_rra_commit_success);
					finish();
				} else {
					MsgBoxUtil.ShowCustomToast(RepairReportActivity.this,response.getResultMsg());
				}
			}
		});
	}

	/**
	 * /////////////////////////////////////////////////////////////////// /////
	 * // 等待对话框///
	 * //////////////////////////////////////////
	 * /////////////////////////////////////////////
	 * /////////////////////////////////
	 */
	private void showWaitPd(int waitStringResId) {
		// The dialog is built once and reused. Only its message changes on later calls, and
		// touches outside it are ignored.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this,R.style.dialog_whitebackgrd);
			// 点击等待对话框以外的区域被忽略
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(getResources().getString(waitStringResId));
		mProgressDialog.show();
	}

	private void cancelWaitPd() {
		// Does nothing if the dialog was never created or is already hidden.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
