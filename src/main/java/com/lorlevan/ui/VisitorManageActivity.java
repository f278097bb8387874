/*
 * Shows the current user's visitors in a pull-to-refresh list loaded from the server, and lets the
 * user open a visitor in AddVisitorActivity, add a new one, or delete one after a confirmation
 * dialog. Loading and adding both pass through isNeedBindPhone: a user whose UserType is not 0 and
 * who has no bound phone is sent to BindPhoneActivity with request code 230 instead.
 * mVisitorInfoList is the one list the adapter is built with; the fetch callback refills it and
 * the delete callback shrinks it, each then calling notifyDataSetChanged. Row taps and the delete
 * dialog index that list by row position.
 */
package com.lorlevan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorlevan.adapter.VisitorManageAdapter;
import com.lorlevan.api.DelVisitorsRequest;
import com.lorlevan.api.DelVisitorsResponse;
import com.lorlevan.api.GetVisitorsByUserIdRequest;
import com.lorlevan.api.GetVisitorsByUserIdResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;
import com.lorlevan.utils.VisitorInfo;

import java.util.ArrayList;
import java.util.List;

public class VisitorManageActivity extends Activity{
    private final static String TAG = "VisitorManageActivity";
    private LinearLayout mBack;

    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Changed in place, never reassigned after onCreate: the fetch callback clears and refills it
     * and the delete callback removes by index, so positions from the list view and adapter map
     * straight onto it.
     */
    private List<VisitorInfo> mVisitorInfoList = null;
    private VisitorManageAdapter mVisitorManageAdapter;

    private Button mAddVisitor;

    /**
     * One handler for both buttons, chosen by view id: the back area closes the screen and the add
     * button opens an empty AddVisitorActivity.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.visitormanageBack:
                    finish();
                    break;
                case R.id.add_visitor:
                    // When binding is needed, isNeedBindPhone has already shown a toast and
                    // launched the bind screen, so the add screen is not opened.
                    if (!isNeedBindPhone()) {
                        startActivity(new Intent(VisitorManageActivity.this, AddVisitorActivity.class));
                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * The adapter reports a row index here, and that index is used to open the delete confirmation
     * for that row.
     */
    private AdapterListener mAdapterListener = new AdapterListener(){
        @Override
        public void onClick(int groupPosition) {
            showSelectDialog(groupPosition);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitormanage);
        // Created before the adapter is built below, so the adapter is handed a non-null list that
        // later fetches fill.
        mVisitorInfoList = new ArrayList<>();

        mBack = (LinearLayout) this.findViewById(R.id.visitormanageBack);
        mBack.setOnClickListener(mOnClickListener);

        mAddVisitor = (Button) this.findViewById(R.id.add_visitor);
        mAddVisitor.setOnClickListener(mOnClickListener);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.ownkeysSwipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the spinner the gesture started is turned off at once;
                // otherwise getVisitorListFromServer repeats the network check and also checks
                // phone binding.
                if (!NetWork.isNetworkAvailable(VisitorManageActivity.this)) {
                    MsgBoxUtil.ShowCustomToast(VisitorManageActivity.this, R.string.cn_network_open);
                    mSwipeRefreshLayout.setRefreshing(false);
                }else {
                    getVisitorListFromServer();
                }
            }
        });

        mListView = (ListView) this.findViewById(R.id.keymanageList);
        // Tapping a row opens AddVisitorActivity filled from that row; position is used directly
        // as an index into mVisitorInfoList, and each field goes out as a string-keyed extra.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent_visitor_info = new Intent();
                intent_visitor_info.setClass(VisitorManageActivity.this, AddVisitorActivity.class);

                intent_visitor_info.putExtra("visitorId", mVisitorInfoList.get(position).visitorId);
                intent_visitor_info.putExtra("houseId", mVisitorInfoList.get(position).houseId);
                intent_visitor_info.putExtra("name", mVisitorInfoList.get(position).name);
                intent_visitor_info.putExtra("remark", mVisitorInfoList.get(position).remark);
                intent_visitor_info.putExtra("startDateStr", mVisitorInfoList.get(position).startDateStr);
                intent_visitor_info.putExtra("endDateStr", mVisitorInfoList.get(position).endDateStr);
                intent_visitor_info.putExtra("id", mVisitorInfoList.get(position).id);
                intent_visitor_info.putExtra("unitId", mVisitorInfoList.get(position).unitId);

                VisitorManageActivity.this.startActivity(intent_visitor_info);
            }
        });
        if (mVisitorManageAdapter == null){
            mVisitorManageAdapter = new VisitorManageAdapter(this, mVisitorInfoList, mAdapterListener);
        }
        mListView.setAdapter(mVisitorManageAdapter);

        // Called only for its side effect: on a non-zero UserType with no bound phone it shows a
        // toast and starts BindPhoneActivity right away. onResume then tests the same condition
        // and skips the load.
        isNeedBindPhone();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only loads once a phone is bound, or when UserType 0 needs no binding. This also runs on
        // return from the bind or add screens, so a new binding or visitor shows up without a manual pull.
        if ( (GlobalParameter.UserType == 0) || ((GlobalParameter.bindedPhone != null) && !GlobalParameter.bindedPhone.isEmpty()) ){
            getVisitorListFromServer();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 230: bind phone request, 231: bind phone succeeded
        if (requestCode == 230 && resultCode == 231) {
            MsgBoxUtil.ShowCustomToast(VisitorManageActivity.this, R.string.cn_bind_success);
        }
    }

    /**
     * True only when UserType is not 0 and bindedPhone is null or empty, and then it also shows a
     * toast and starts BindPhoneActivity for request code 230. For example UserType 1 with
     * bindedPhone "" gives true, while UserType 0 gives false whatever the phone. Each caller that
     * gets true triggers a fresh bind screen.
     */
    private boolean isNeedBindPhone(){
        boolean result = false;
        if ((GlobalParameter.UserType != 0) && ((GlobalParameter.bindedPhone == null) || GlobalParameter.bindedPhone.isEmpty())) {
            MsgBoxUtil.ShowCustomToast(VisitorManageActivity.this, R.string.cn_fls_bindphone_first);
            Intent intent = new Intent(VisitorManageActivity.this, BindPhoneActivity.class);
            startActivityForResult(intent, 230);
            result = true;
        }
        return result;
    }

    /**
     * Each early exit, no network or binding still needed, turns the refresh spinner off so a pull
     * gesture never leaves it spinning. Otherwise the spinner is shown and visitors are requested
     * for GlobalParameter.UserId.
     */
    private void getVisitorListFromServer(){
        if (!NetWork.isNetworkAvailable(this)) {
            mSwipeRefreshLayout.setRefreshing(false);
            MsgBoxUtil.ShowCustomToast(this, R.string.cn_network_open);
        } else {
            if (isNeedBindPhone()){
                mSwipeRefreshLayout.setRefreshing(false);
            }
            else {
                mSwipeRefreshLayout.setRefreshing(true);

                GetVisitorsByUserIdRequest request = new GetVisitorsByUserIdRequest(GlobalParameter.UserId);
                AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
                    @Override
                    public void onResponse(ResponseBase resp) {
                        // A null response shows the load-error dialog; a response with
                        // getIsSuccess false only stops the spinner and leaves the current rows as
                        // they were.
                        GetVisitorsByUserIdResponse response = (GetVisitorsByUserIdResponse)resp;
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (response == null) {
                            showErrorDialog(VisitorManageActivity.this.getResources().getString(R.string.cn_ad_get_data_error));
                        }
                        else {
                            if (response.getIsSuccess()) {
                                List<VisitorInfo> mmVisitorInfoList = response.getVisitorInfoList();
                                // Cleared and refilled one item at a time rather than replaced, so
                                // the list object the adapter was built with keeps getting the new
                                // rows.
                                mVisitorInfoList.clear();
                                for ( VisitorInfo visitorInfo : mmVisitorInfoList){
                                    mVisitorInfoList.add(visitorInfo);
                                }
                                // An empty result still reaches notifyDataSetChanged below, so
                                // rows from an earlier load disappear while the toast tells the
                                // user no visitors exist.
                                if (mVisitorInfoList.size() == 0){
                                    MsgBoxUtil.ShowCustomToast(VisitorManageActivity.this, "您未邀请访客");
                                }
                                mVisitorManageAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });

            }
        }
    }
    /**
     * Sends a delete for a single visitor: id goes into a one-element list for DelVisitorsRequest,
     * and position is the local row removed on success. With no network only a toast is shown and
     * the spinner is left as it is.
     */
    private void deleteVisitor(Integer id, int position){
        if (!NetWork.isNetworkAvailable(this)) {
            MsgBoxUtil.ShowCustomToast(this, R.string.cn_network_open);
        }else {
            mSwipeRefreshLayout.setRefreshing(true);
            List<Integer> ids = new ArrayList();
            ids.add(id);
            DelVisitorsRequest request = new DelVisitorsRequest(GlobalParameter.UserId, ids);
            AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
                @Override
                public void onResponse(ResponseBase resp) {
                    mSwipeRefreshLayout.setRefreshing(false);

                    DelVisitorsResponse response = (DelVisitorsResponse)resp;
                    if (response == null) {
                        showErrorDialog(VisitorManageActivity.this.getResources().getString(R.string.cn_ad_delete_visitor_error));
                    }
                    else {
                        if (response.getIsSuccess()) {
                            // The success message also uses showErrorDialog, which is just a
                            // one-button dialog with the text as its title.
                            showErrorDialog(VisitorManageActivity.this.getResources().getString(R.string.cn_ad_delete_visitor_success));
                            // Removes by the position captured when the confirmation dialog was
                            // opened, then refreshes the adapter.
                            mVisitorInfoList.remove(position);
                            mVisitorManageAdapter.notifyDataSetChanged();
                        }
                        else {
                            showErrorDialog(VisitorManageActivity.this.getResources().getString(R.string.cn_ad_delete_visitor_error));
                        }
                    }
                }
            });
        }
    }
    /**
     * Builds a confirmation dialog titled with the visitor's name; the cancel button has a null
     * listener, so it only closes the dialog, and confirm reads the id at position and calls
     * deleteVisitor.
     */
    private void showSelectDialog(final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
        builder.setTitle(mVisitorInfoList.get(position).name);
        builder.setMessage(getResources().getString(R.string.cn_ad_delete_visitor));
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cn_cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @SuppressLint("UseValueOf")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The int id is boxed into an Integer to match the List<Integer> that
                // deleteVisitor builds; the annotation silences the lint warning about calling the
                // Integer constructor.
                Integer id = new Integer(mVisitorInfoList.get(position).id);
                deleteVisitor(id, position);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows a message as the dialog title with one confirm button that only dismisses it; used for
     * both error and success messages.
     */
    private void showErrorDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
        builder.setTitle(message);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.confirm, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Callback the adapter uses to report which row's action was pressed; here it leads to
     * showSelectDialog.
     */
    public interface AdapterListener {
        void onClick(int groupPosition);
    }
}
