/*
 * Lists stored push messages of notifyType 3 that belong to the current community and lets the
 * user delete them. onCreate resolves the community, using the user's current community when
 * launched from a push notification, and wires the adapter to mMsgList. onResume refills that list
 * from the database and marks every stored message of the user as read, not just the shown ones. A
 * tap reported through AdapterListener opens a confirmation dialog that deletes the message from
 * the database and from the list.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorlevan.adapter.CommunityInfoAdapter;
import com.lorlevan.app.R;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.receiver.JPushReceiver;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.SerializableInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommunityMessageInfo extends Activity {

    private LinearLayout back;

    private ListView list;

    private String  currentCommunityUUID;

    private STOData.JPushMessageInfo message;

    private static final String TAG = "CommunityMessageInfo";

    private List<STOData.JPushMessageInfo> mMsgList;

    private CommunityInfoAdapter mAdapter;
    
    /**
     * Callback the adapter uses to report a tapped row position; here it opens the delete dialog.
     */
    public interface AdapterListener{
        public void onClick(int groupPosition); 
    }

    private AdapterListener mAdapterListener = new AdapterListener() {
        public void onClick(int groupPosition){
           showSelectDialog(groupPosition);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(null != getIntent()){
            currentCommunityUUID = getIntent().getStringExtra("communityinfo_uuid");

            boolean isFromJPushReceiver = getIntent().getBooleanExtra("From_JPushReceiver", false);
            // The saved flag defaults to true, so the bundle is reprocessed only when the sender
            // passes false explicitly.
            boolean isFromJPushReceiverHsSaved = getIntent().getBooleanExtra("From_JPushReceiver_hsSaved", true);

            if(isFromJPushReceiver==true){

                // A push launch ignores any community UUID extra and uses the user's current
                // community.
                currentCommunityUUID = LSTO.GetInstance().getUserCurrrntCommunityUUID();
                if (isFromJPushReceiverHsSaved==false) {
                    //Bundle(mUnSavedMsgBundle) have not save to db, must resave once
                    Bundle mUnSavedMsgBundle = getIntent().getExtras();
                    // The unsaved extras go to JPushReceiver.processNotificationInfo before
                    // setContentView runs and before onResume queries the message table.
                    JPushReceiver.processNotificationInfo(this, mUnSavedMsgBundle);
                }
            } 
        }
        mMsgList = new ArrayList<>();

        setContentView(R.layout.activity_community_info);
        back   = (LinearLayout) findViewById(R.id.pmdetailBack);

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        list = (ListView)findViewById(R.id.communityList);

        if (mAdapter == null) {
            mAdapter = new CommunityInfoAdapter(this, mMsgList, mAdapterListener);
        }

        list.setAdapter(mAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so deletions and newly stored messages show up
        // without restarting.
        mMsgList.clear();

        List<STOData.JPushMessageInfo> tmplist = GlobalParameter.dbmgr.queryJPushMessageTable(GlobalParameter.UserId);  
        for(STOData.JPushMessageInfo messageinfo:tmplist){
            messageinfo.haveread = 1;
            GlobalParameter.dbmgr.updateJPushMessageReadState(GlobalParameter.UserId, messageinfo);
            if (null != messageinfo.extra ) {
                // A message is shown only when its deserialized extra map holds notifyType 3 and a
                // communityId equal to the current community. Messages without an extra, or read
                // while no community is set, are marked read but skipped.
                HashMap<String, String> map = SerializableInterface.deserialize(messageinfo.extra);
                Log.d(TAG, ""+map);
                if (map.containsKey("notifyType")) {
                    String notifyType = map.get("notifyType");
                    String communityId = map.get("communityId");
                    if (currentCommunityUUID != null) {
                        if (notifyType.equals("3") && communityId.equals(currentCommunityUUID)) {
                            mMsgList.add(messageinfo);
                        }
                    }
                }
            }
        }
        Log.d(TAG, "mMsgList.size() : " + mMsgList.size());

        if(mMsgList.size() == 0 && message !=null) {
            mMsgList.add(message);
        }

        mAdapter.notifyDataSetChanged();

    }

    private void showSelectDialog(final int position) {

        // The position is mapped from the end of mMsgList: with 4 messages, position 0 selects
        // index 3 and position 3 selects index 0. num and position are captured when the dialog
        // opens.
        final int num = mMsgList.size()-1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
        builder.setTitle(R.string.cn_fh_confirm_to_delete_message);
        builder.setMessage(mMsgList.get(num-position).messagealert);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cn_cancel, null);
        builder.setPositiveButton(R.string.confirm,     new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The row is deleted from the database first, then from the list, and the adapter
                // is refreshed.
                GlobalParameter.dbmgr.deleteJPushMessage(GlobalParameter.UserId,mMsgList.get(num-position));
                mMsgList.remove(num-position);
                mAdapter.notifyDataSetChanged();
            }
        });

        builder.create().show();

    }

}
