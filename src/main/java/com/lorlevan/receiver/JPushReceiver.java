/*
 * Handles two push actions, both gated on the login state held in GlobalParameter's static fields.
 * A received notification is turned into a JPushMessageInfo from the bundle, stored under UserId
 * through dbmgr, and announced to this app with a package-limited broadcast. An opened
 * notification is matched against the stored messages by message id before the target page is
 * chosen. extrasOf parses the extras JSON for both paths, and both use its "notifyType" to choose
 * the community or the general path.
 */
package com.lorlevan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.lorlevan.db.STOData;
import com.lorlevan.ui.CommunityMessageInfo;
import com.lorlevan.ui.MessageOfKeyStateActivity;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.JPushUtil;
import com.lorlevan.utils.SerializableInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Push notifications: a received one is saved to the logged-in user's message table, an opened
 * one opens the page that shows it (community notices, notifyType "3", on the community message
 * page; the others in the message list).
 */
public class JPushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPushReceiver";

	/** The push SDK's action when the user taps a shown notification. */
	private static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Without extras neither path has anything to read.
		if (bundle == null) {
			return;
		}
		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			processNotificationInfo(context, bundle);
		} else if (ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			openNotification(context, bundle);
		}
	}

	private static boolean isLoggedIn() {
		// All three are needed: UserId keys the table, and a null dbmgr would fail on the first
		// database call.
		return GlobalParameter.UserId != null && GlobalParameter.LoginState && GlobalParameter.dbmgr != null;
	}

	/**
	 * Saves the message as unread, with every field of its extras (summary, messageId, createTime,
	 * notifyType, communityId), and tells the unlock page (badge) or the community page (notice
	 * line). Without a logged-in user nothing is saved.
	 */
	public static void processNotificationInfo(Context context, Bundle bundle) {
		if (bundle == null || !isLoggedIn()) {
			Log.d(TAG, "no user logged in, message not saved");
			return;
		}
		STOData.JPushMessageInfo msginfo = new STOData.JPushMessageInfo();
		// A new entry always starts unread.
		msginfo.haveread = 0;
		msginfo.msgtype = 0;
		msginfo.title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		msginfo.messagealert = bundle.getString(JPushInterface.EXTRA_ALERT);
		HashMap<String, String> map = extrasOf(bundle);
		// The whole parsed map is stored, not only the keys this class reads.
		msginfo.extra = SerializableInterface.serialize(map);
		msginfo.contenttype = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
		msginfo.richpushpath = bundle.getString(JPushInterface.EXTRA_RICHPUSH_HTML_PATH);
		msginfo.msgid = bundle.getString(JPushInterface.EXTRA_MSG_ID);
		msginfo.richpushres = bundle.getString(JPushInterface.EXTRA_RICHPUSH_HTML_RES);
		// Bundle.getInt gives 0 when the key is missing.
		msginfo.notificationid = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
		GlobalParameter.dbmgr.addJPushMsg(GlobalParameter.UserId, msginfo);

		// notifyType "3" picks the community action; a missing key or any other value, for example
		// "1", picks the general one.
		Intent update = new Intent("3".equals(map.get("notifyType"))
				? "jpush_message_received_community_action" : "jpush_message_received_action");
		// setPackage limits delivery to receivers in this app.
		update.setPackage(context.getPackageName());
		context.sendBroadcast(update);
	}

	/** The extras JSON as a string map; malformed JSON gives the keys read before the fault. */
	private static HashMap<String, String> extrasOf(Bundle bundle) {
		HashMap<String, String> map = new HashMap<String, String>();
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		if (!JPushUtil.isEmpty(extras)) {
			try {
				JSONObject extraJson = new JSONObject(extras);
				Iterator<String> keys = extraJson.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// getString also turns values that are not strings into text, so a nested
					// object is stored as its JSON text.
					map.put(key, extraJson.getString(key));
				}
			} catch (JSONException e) {
				// The keys read before the error stay in the map, which is still returned.
				Log.e(TAG, "bad extras: " + extras);
			}
		}
		return map;
	}

	/**
	 * Logged out, the start page keeps the message until the user is known; logged in, the page
	 * for its kind opens and is told whether the message is saved already.
	 */
	private void openNotification(Context context, Bundle bundle) {
		Intent intent;
		if (!isLoggedIn()) {
			// the launcher page, BeginActivity
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			intent.putExtra("From_JPushReceiver", true);
		} else {
			boolean saved = false;
			String msgid = bundle.getString(JPushInterface.EXTRA_MSG_ID);
			// Scans every stored message for this user; the |= keeps true once a match is found,
			// and a null msgid never matches.
			for (STOData.JPushMessageInfo msg : GlobalParameter.dbmgr.queryJPushMessageTable(GlobalParameter.UserId)) {
				saved |= msgid != null && msgid.equals(msg.msgid);
			}
			// The extras are parsed again from the opened notification's own bundle.
			if ("3".equals(extrasOf(bundle).get("notifyType"))) {
				intent = new Intent(context, CommunityMessageInfo.class);
				intent.putExtra("From_JPushReceiver", true);
				intent.putExtra("From_JPushReceiver_hsSaved", saved);
			} else {
				// the message list saves a message it is handed
				intent = new Intent(context, MessageOfKeyStateActivity.class);
				// Set only when the message is not stored yet, so a message the received path has
				// already saved is not saved a second time.
				intent.putExtra("From_JPushReceiver", !saved);
			}
		}
		// The whole push bundle goes along, so the target page can read its title, alert and
		// extras.
		intent.putExtras(bundle);
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context, and
		// CLEAR_TOP removes any activities above an existing instance of the target.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
}
