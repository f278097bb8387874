/*
 * A static page whose only actions are two rows handled by one shared listener: the back row calls
 * onBackPressed, and the phone row opens the dialer.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lorlevan.app.R;

/**
 * 关于我们: the app logo and name, with the service phone.
 */
public class AboutUsActivity extends Activity {

    private LinearLayout mBack;
    private LinearLayout mServicePhone;

    /**
     * One listener shared by both rows, dispatching on the view id; any other id is ignored.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.aboutusBack:
                    onBackPressed();
                    break;
                case R.id.aboutusServicePhone:
                    // the same service number as on the help and feedback page
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000")));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);

        mBack = (LinearLayout) findViewById(R.id.aboutusBack);
        mServicePhone = (LinearLayout) findViewById(R.id.aboutusServicePhone);
        mBack.setOnClickListener(mOnClickListener);
        mServicePhone.setOnClickListener(mOnClickListener);
    }
}
