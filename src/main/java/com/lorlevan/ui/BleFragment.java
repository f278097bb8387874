/*
 * A fragment that turns off the BLE scanner's power-save mode while it is resumed and turns it
 * back on when paused. Both steps are skipped when no M2MBLEController exists.
 */
package com.lorlevan.ui;

import android.app.Fragment;

import com.norrira.stcontrol.M2MBLEController;

public class BleFragment extends Fragment
{
    @Override
    public void onResume()
    {
        super.onResume();
        if(M2MBLEController.getController() != null)
        {
            M2MBLEController.getController().getScanner().enablePowerSaveMode(false);
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        if(M2MBLEController.getController() != null)
        {
            M2MBLEController.getController().getScanner().enablePowerSaveMode(true);
        }
    }
}
