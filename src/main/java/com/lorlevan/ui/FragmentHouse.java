/*
 * Lists the logged-in user's cameras by their comment text and opens a monitor screen for the row
 * that is tapped. onResume reloads the camera list from CBL each time and builds a new adapter
 * from it. The click listener looks up mMonitors by position, which works because the row names
 * are built from that list in the same order.
 */
package com.lorlevan.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorlevan.app.R;
import com.lorlevan.camera.MonitorActivity;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.MonitorBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The smart home tab: the logged-in user's cameras as CBL stores them, one row each; a tap opens
 * the camera's monitor.
 */
public class FragmentHouse extends Fragment {
    private ListView mDeviceList;
    /**
     * Starts empty, and onResume replaces it with the list that CBL returns.
     */
    private List<MonitorBase> mMonitors = new ArrayList<MonitorBase>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_house, container, false);
        mDeviceList = (ListView) view.findViewById(R.id.houseDeviceList);
        mDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position matches mMonitors because the rows were built from it in order.
                MonitorBase monitor = mMonitors.get(position);
                Intent intent = new Intent(getActivity(), MonitorActivity.class);
                intent.putExtra("monitorinfo_comment", monitor.mComment);
                intent.putExtra("monitorinfo_deviceid", monitor.mDeviceId);
                intent.putExtra("monitorinfo_devicepasswd", monitor.mPasswd);
                // The device id is sent both as the device id and as the contact id.
                intent.putExtra("monitorinfo_contactid", monitor.mDeviceId);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume, so cameras added or removed elsewhere show when the tab comes
        // back.
        mMonitors = CBL.GetInstance().getMonitorList();
        List<String> names = new ArrayList<String>();
        for (MonitorBase monitor : mMonitors) {
            names.add(monitor.mComment);
        }
        mDeviceList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listitem_fragmenthouse,
                R.id.listitem_monitor_comment, names));
    }
}
