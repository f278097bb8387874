/*
 * Lists the current user's stored push messages, newest first, filters them as the user types, and
 * opens a detail screen for a tapped message. When launched with From_JPushReceiver set, onCreate
 * first stores the incoming message through saveMessage and then loads the user's messages from
 * the database, so the new one is included. Typing swaps the ListView between the full-list
 * adapter and a search-result adapter that wraps mSearchedMsgList. A tap marks the message read,
 * stores that, and starts MessageDetailActivity for a result; a 221 result removes that message
 * from both lists and the database.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.lorlevan.adapter.FragmentMsgListAdapter;
import com.lorlevan.app.R;
import com.lorlevan.db.STOData.JPushMessageInfo;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.JPushUtil;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.SerializableInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageOfKeyStateActivity extends Activity {
	private static final String TAG = MessageOfKeyStateActivity.class
			.getSimpleName();
	private LinearLayout mBack;
	private EditText mSearch;
	private ImageView mSearchImg;
	private ListView mListView;
	private List<JPushMessageInfo> mMsgList;
	private FragmentMsgListAdapter mAdapter;
	/**
	 * Set on every tap and read in onActivityResult to know which message the detail screen
	 * returned for; being static, it is shared by all instances of this activity.
	 */
	private static JPushMessageInfo mCurrentItem;
	/**
	 * Cleared and refilled in place on each search, because mSearchedAdapter keeps a reference to
	 * this same list object.
	 */
	private List<JPushMessageInfo> mSearchedMsgList;
	private FragmentMsgListAdapter mSearchedAdapter;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.messageofKeyStateBack:
				finish();
				break;
			}
		}
	};

	private void widgetInit() {
		// header
		mBack = (LinearLayout) findViewById(R.id.messageofKeyStateBack);
		mSearch = (EditText) findViewById(R.id.messageofKeyStateSearch);
		mSearchImg = (ImageView) findViewById(R.id.messageofKeyStateSearchImg);

		// body
		mListView = (ListView) findViewById(R.id.messageofKeyStateListView);

		// button
		mBack.setOnClickListener(mOnClickListener);
		// beforeTextChanged hides the search icon, onTextChanged reruns the filter, and
		// queryByLike shows the icon again once the text is empty.
		mSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The text is trimmed, so "  abc " searches for "abc" and input of only spaces
				// counts as empty.
				String searchContent = mSearch.getText().toString().trim();
				queryByLike(searchContent);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				mSearchImg.setVisibility(View.GONE);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the list view shows either the full list or the search results
				List<JPushMessageInfo> shownList = mListView.getAdapter() == mSearchedAdapter
						? mSearchedMsgList : mMsgList;
				// The position indexes whichever list backs the adapter currently set, so a tap in
				// search mode picks from the results.
				JPushMessageInfo msgInfo = shownList.get(position);
				mCurrentItem = msgInfo;
				// Only unread messages are written back; tapping an already read message skips the
				// database update.
				if (msgInfo.haveread == 0) {
					msgInfo.haveread = 1;
					mAdapter.notifyDataSetChanged();
					try {
						GlobalParameter.dbmgr.updateJPushMessageReadState(
								GlobalParameter.UserId, msgInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Each stored field is copied into a bundle that is passed under the single extra
				// jpush_message_info.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("jpush_msginfo_haveread", msgInfo.haveread);
				bundle.putInt("jpush_msginfo_msgtype", msgInfo.msgtype);
				bundle.putString("jpush_msginfo_title", msgInfo.title);
				bundle.putString("jpush_msginfo_messagealert",
						msgInfo.messagealert);
				bundle.putByteArray("jpush_msginfo_extra", msgInfo.extra);
				bundle.putString("jpush_msginfo_contenttype",
						msgInfo.contenttype);
				bundle.putString("jpush_msginfo_richpushpath",
						msgInfo.richpushpath);
				bundle.putString("jpush_msginfo_msgid", msgInfo.msgid);
				bundle.putInt("jpush_msginfo_notificationid",
						msgInfo.notificationid);
				bundle.putString("jpush_msginfo_richpushres",
						msgInfo.richpushres);

				intent.putExtra("jpush_message_info", bundle);
				intent.setClass(MessageOfKeyStateActivity.this,
						MessageDetailActivity.class);
				// Request code 220 is the one onActivityResult checks before acting.
				startActivityForResult(intent, 220);
			}

		});
	}

	/**
	 * Adds a message on its first match, trying a case-sensitive substring test on messagealert,
	 * then the summary, then the createTime from the deserialized extra map. For example, alert
	 * "Parcel arrived" with summary "pickup code 1234" and search "1234": the alert test fails,
	 * the summary matches, and the message is added. The contains checks keep a message from being
	 * added twice.
	 */
	private void queryByLike(String searchContent) {
		mSearchedMsgList.clear();
		// Empty input rebinds the full-list adapter and returns without building results.
		if (searchContent == null || searchContent.isEmpty()) {
			if (mAdapter == null) {
				mAdapter = new FragmentMsgListAdapter(this, mMsgList);
			}
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			mSearchImg.setVisibility(View.VISIBLE);
			return;
		}
		if (mMsgList.size() == 0) {
			MsgBoxUtil.ShowCustomToast(this, "无匹配内容");
		}
		for (JPushMessageInfo msginfo : mMsgList) {
			String msginfoTitle = msginfo.messagealert;
			String msginfoSummary = null;
			// Both values are reset for every message, so a summary or time found for one message
			// cannot match for the next.
			String msginfoCreateTime = null;
			if (null != msginfoTitle && msginfoTitle.contains(searchContent)) {
				if (!mSearchedMsgList.contains(msginfo)) {
					mSearchedMsgList.add(msginfo);
				}
				continue;
			} else {
				// A message with no extra can match only on its alert text.
				if (msginfo.extra != null) {
					HashMap<String, String> map = SerializableInterface
							.deserialize(msginfo.extra);
					if (map.containsKey("summary")) {
						msginfoSummary = map
								.get("summary");
					}
					if (map.containsKey("createTime")) {
						msginfoCreateTime = map
								.get("createTime");
					}
					if (msginfoSummary != null
							&& msginfoSummary.contains(searchContent)) {
						if (!mSearchedMsgList.contains(msginfo)) {
							mSearchedMsgList.add(msginfo);
						}
						continue;
					} else {
						if (msginfoCreateTime != null
								&& msginfoCreateTime.contains(searchContent)) {
							if (!mSearchedMsgList.contains(msginfo)) {
								mSearchedMsgList.add(msginfo);
							}
						}
					}
				}
			}
		}
		// The result adapter is built once and reused; notifyDataSetChanged shows whatever
		// mSearchedMsgList now holds.
		if (mSearchedAdapter == null) {
			mSearchedAdapter = new FragmentMsgListAdapter(this,
					mSearchedMsgList);
		}
		mListView.setAdapter(mSearchedAdapter);
		mSearchedAdapter.notifyDataSetChanged();
		if (mSearchedMsgList.size() == 0) {
			MsgBoxUtil.ShowCustomToast(this, "无匹配内容！");
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messageofkeystate);
		widgetInit();
		// The listeners set in widgetInit only touch these lists on user action, which comes after
		// they are created here.
		mMsgList = new ArrayList<JPushMessageInfo>();
		mSearchedMsgList = new ArrayList<JPushMessageInfo>();

		if (getIntent() != null) {
			boolean isFromJPushReceiver = getIntent().getBooleanExtra(
					"From_JPushReceiver", false);
			// Saving before the table query below is what makes the new message show up in the
			// list.
			if (isFromJPushReceiver) {
				Bundle mUnSavedMsgBundle = getIntent().getExtras();
				saveMessage(mUnSavedMsgBundle);
			}
		}
		if (mAdapter == null) {
			mAdapter = new FragmentMsgListAdapter(this, mMsgList);
		}
		mListView.setAdapter(mAdapter);
		// Deletes by position from mMsgList, removing the row from the database first and then
		// from memory; a database error is printed and the row is still removed.
		mAdapter.setOnRightItemClickListener(new FragmentMsgListAdapter.onRightItemClickListener() {
			@Override
			public void onRightItemClick(View v, int position) {
				JPushMessageInfo message = mMsgList.get(position);
				try {
					GlobalParameter.dbmgr.deleteJPushMessage(
							GlobalParameter.UserId, message);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mMsgList.remove(position);
				mAdapter.notifyDataSetChanged();
			}

		});

		// 从数据库中读取存储的消息
		List<JPushMessageInfo> tmplist = null;
		try {
			tmplist = GlobalParameter.dbmgr
					.queryJPushMessageTable(GlobalParameter.UserId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null result, whether the query threw or returned null, leaves the list empty.
		if (tmplist == null) {
			mAdapter.notifyDataSetChanged();
		} else {
			ArrayList<JPushMessageInfo> buffMsgList = new ArrayList<JPushMessageInfo>();
			for (JPushMessageInfo messageinfo : tmplist) {
				// 跳过 notifyType 为 3 的消息
				if (messageinfo.extra != null) {
					HashMap<String, String> map = SerializableInterface
							.deserialize(messageinfo.extra);
					if (map.containsKey("notifyType")
							&& map.get("notifyType")
									.equals("3")) {
						continue;
					}
				}
				buffMsgList.add(messageinfo);
			}

			// 倒序显示，最新的在前
			for (int i = buffMsgList.size(); i > 0; --i) {
				mMsgList.add(buffMsgList.get(i - 1));
			}

			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 220 with result 221 removes anything; every other result is ignored.
		if (requestCode == 220) {
			if (resultCode == 221) {
				// Nothing is removed without a user id or a tapped message.
				if (GlobalParameter.UserId != null && mCurrentItem != null) {
					mMsgList.remove(mCurrentItem);
					mAdapter.notifyDataSetChanged();
					mSearchedMsgList.remove(mCurrentItem);
					if (mSearchedAdapter != null) {
						mSearchedAdapter.notifyDataSetChanged();
					}
					try {
						GlobalParameter.dbmgr.deleteJPushMessage(
								GlobalParameter.UserId, mCurrentItem);
					} catch (Exception e) {
						e.printStackTrace();
					}
					MsgBoxUtil.ShowCustomToast(this, R.string.cn_delete_success);

				}
			}
		}
	}

	/**
	 * Builds an unread record from the push extras and stores it under the current user. From the
	 * EXTRA_EXTRA JSON only summary, messageId and createTime are kept, so {"summary":"x","foo":1}
	 * becomes the map {summary=x}. Invalid JSON is ignored, and the map, empty or not, is always
	 * serialized into extra.
	 */
	private void saveMessage(Bundle bundle) {
		if (bundle != null) {
			JPushMessageInfo msginfo = new JPushMessageInfo();
			msginfo.haveread = 0;
			msginfo.msgtype = 0;
			msginfo.title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
			msginfo.messagealert = bundle.getString(JPushInterface.EXTRA_ALERT);
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			HashMap<String, String> map = new HashMap<String, String>();
			if (!JPushUtil.isEmpty(extras)) {
				try {
					JSONObject extraJson = new JSONObject(extras);
					if (null != extraJson && extraJson.length() > 0) {
						if (extraJson.has("summary")) {
							String summary = extraJson
									.getString("summary");
							map.put("summary", summary);
						}
						if (extraJson.has("messageId")) {
							String messageId = extraJson
									.getString("messageId");
							map.put("messageId", messageId);
						}
						if (extraJson.has("createTime")) {
							String createTime = extraJson
									.getString("createTime");
							map.put("createTime", createTime);
						}
					}
				} catch (JSONException e) {
				}
			}
			byte[] extraBytes = SerializableInterface.serialize(map);
			msginfo.extra = extraBytes;
			msginfo.contenttype = bundle
					.getString(JPushInterface.EXTRA_CONTENT_TYPE);
			msginfo.richpushpath = bundle
					.getString(JPushInterface.EXTRA_RICHPUSH_HTML_PATH);
			msginfo.msgid = bundle.getString(JPushInterface.EXTRA_MSG_ID);
			msginfo.richpushres = bundle
					.getString(JPushInterface.EXTRA_RICHPUSH_HTML_RES);
			// Bundle.getInt gives 0 when the key is absent.
			msginfo.notificationid = bundle
					.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);

			try {
				GlobalParameter.dbmgr.addJPushMsg(GlobalParameter.UserId,
						msginfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
