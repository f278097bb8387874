/*
 * An activity that turns off the BLE scanner's power-save mode while it is in the foreground and
 * turns it back on when paused. Both steps are skipped when no M2MBLEController exists.
 */
package com.lorlevan.ui;

import android.app.Activity;

import com.norrira.stcontrol.M2MBLEController;

public class BleActivity extends Activity
{
    @Override
    protected void onResume()
    {
        super.onResume();
        if(M2MBLEController.getController() != null)
        {
            M2MBLEController.getController().getScanner().enablePowerSaveMode(false);
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        if(M2MBLEController.getController() != null)
        {
            M2MBLEController.getController().getScanner().enablePowerSaveMode(true);
        }
    }
    
}
