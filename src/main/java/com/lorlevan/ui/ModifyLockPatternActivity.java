/*
 * Settings screen for the user's lock pattern: a switch enables or disables it, and a
 * change-pattern row is shown only while it is enabled. Both actions open LockPatternActivity with
 * intent_from set to "from_settings" and intent_mode set to "mode_create", "mode_cancel" or
 * "mode_change". The switch uses request 90, and a result of 91 carries a "lockpattern_switcher"
 * boolean that redraws the switch and the row.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorlevan.app.R;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.GlobalParameter;

public class ModifyLockPatternActivity extends Activity {
    private LinearLayout mBack;
    private RelativeLayout mChangePatternRl;
    private ImageButton mPatternSwitcher;
    /**
     * Loaded from LSTO for GlobalParameter.UserId in onCreate and reloaded on each switch tap, so
     * the chosen mode follows the stored state rather than the icon.
     */
    private STOData.LockPatternInfo mPatternInfo;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.modifypatternBack:
                    onBackPressed();
                    break;
                case R.id.modifypatternSwitcher:
                    if(LSTO.GetInstance() != null) {
                        // Re-read just before deciding: a pattern that is enabled gets
                        // "mode_cancel", and one that is disabled gets "mode_create".
                        mPatternInfo = LSTO.GetInstance().getLockPatternInfo(GlobalParameter.UserId);
                    }

                    Intent intent = new Intent(ModifyLockPatternActivity.this, LockPatternActivity.class);
                    intent.putExtra("intent_from", "from_settings");
                    if (mPatternInfo.enablePattern) {
                        intent.putExtra("intent_mode", "mode_cancel");
                    } else {
                        intent.putExtra("intent_mode", "mode_create");
                    }
                    startActivityForResult(intent, 90);
                    break;
                case R.id.modifypatternChangePattern:
                    toLockPatternActivity("mode_change");
                    break;
                default:
                    break;
            }
        }
    };

    private void widgetInit(){
        mBack = (LinearLayout)findViewById(R.id.modifypatternBack);
        mChangePatternRl = (RelativeLayout)findViewById(R.id.modifypatternChangePattern);
        mPatternSwitcher = (ImageButton)findViewById(R.id.modifypatternSwitcher);

        mBack.setOnClickListener(mOnClickListener);
        mPatternSwitcher.setOnClickListener(mOnClickListener);
        mChangePatternRl.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pattern);
        widgetInit();

        if(LSTO.GetInstance() != null) {
            mPatternInfo = LSTO.GetInstance().getLockPatternInfo(GlobalParameter.UserId);
        }

        //VISIBLE:0  INVISIBLE:4   GONE:8
        if (mPatternInfo.enablePattern) {
            // GONE removes the change row from the layout while the pattern is off, so it takes no
            // space.
            mPatternSwitcher.setImageResource(R.drawable.ic_on);
            mChangePatternRl.setVisibility(View.VISIBLE);
        } else {
            mPatternSwitcher.setImageResource(R.drawable.ic_off);
            mChangePatternRl.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 90 with result 91 updates the screen; any other result, such as backing
        // out, leaves the switch and the row as they were.
        if(requestCode == 90 && resultCode == 91) {
            boolean hsEnabled = data.getExtras().getBoolean("lockpattern_switcher");
            if (hsEnabled) {
                mPatternSwitcher.setImageResource(R.drawable.ic_on);
                mChangePatternRl.setVisibility(View.VISIBLE);
            } else {
                mPatternSwitcher.setImageResource(R.drawable.ic_off);
                mChangePatternRl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Started without a request code, so onActivityResult is not called when the change screen
     * returns.
     */
    private void toLockPatternActivity(String patternModeType){
        Intent intent = new Intent(this,LockPatternActivity.class);
        intent.putExtra("intent_mode", patternModeType);
        intent.putExtra("intent_from", "from_settings");
        startActivity(intent);
    }

}
