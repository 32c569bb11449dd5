/*
 * Lists the Bluetooth LE devices found by the inherited scan and opens either one device or a
 * group of them. The isSingle flag decides what a row tap does. In single mode the tap launches
 * SingleMainActivity for that device. In group mode the tap toggles the device's address in
 * selectedDevices, and the enter-group button shows only while two to four devices are selected.
 * enterGroup then sends the selected addresses and names, in list order, to GroupMainActivity;
 * starting a new scan clears the selection.
 */
package com.zenlatro.notti;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlatro.utils.RLog;
import com.zenlatro.utils.Utils;
import com.zenlatro.widget.WittiAlert;
import com.zenlatro.witti.WittiScanActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanActivity extends WittiScanActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "ScanActivity";

    /**
     * Keyed by device address, and only the presence of a key matters because the stored value is
     * always true. getView, onItemClick and enterGroup all read it, and onStartScan empties it.
     */
    private Map<String, Boolean> selectedDevices = new HashMap<String, Boolean>();

    private NottiDeviceListAdapter mDeviceListAdapter;
    /**
     * Together with clickLogoCounter, records taps on the logo so that clickLogo can detect a
     * quick run of taps.
     */
    private long lastClickLogoTime;
    private int clickLogoCounter;
    private static boolean firstOpen = true;
    private SharedPreferences mPreferences;

    // Status value
    private boolean isSingle = true;

    //---------------------------------------------------------------------------------------------
    // UI
    private ListView mListView;

    private TextView singleBtn;
    private TextView groupBtn;
    private ImageButton scanBtn;
    private ProgressBar scanProgressBar;
    private ImageButton enterGroupBtn;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_scan);

        findViewById(R.id.logo).setOnClickListener(this);

        singleBtn = (TextView) findViewById(R.id.singleBtn);
        singleBtn.setOnClickListener(this);

        groupBtn = (TextView) findViewById(R.id.groupBtn);
        groupBtn.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.scan_list);
        mListView.setOnItemClickListener(this);

        scanBtn = (ImageButton) findViewById(R.id.scan_btn);
        scanBtn.setOnClickListener(this);

        ((ImageButton) findViewById(R.id.info_btn)).setOnClickListener(this);

        scanProgressBar = (ProgressBar) findViewById(R.id.scanProgressBar);

        enterGroupBtn = (ImageButton) findViewById(R.id.entergroup_btn);
        enterGroupBtn.setOnClickListener(this);

        // getLeDeviceListAdapter creates mDeviceListAdapter on its first call, so this line is
        // what makes the field non-null for the other methods, which read it directly.
        mListView.setAdapter(getLeDeviceListAdapter());
    }

    @Override
    protected void onFirstOpen() {
        startActivity(new Intent(this, TutorialActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected LeDeviceListAdapter getLeDeviceListAdapter() {
        if (mDeviceListAdapter == null) {
            mDeviceListAdapter = new NottiDeviceListAdapter();
        }
        return mDeviceListAdapter;
    }

    private class NottiDeviceListAdapter extends LeDeviceListAdapter {

        private class ViewHolder {
            TextView deviceName;
            ImageView checkBox;
        }

        /**
         * Reuses the recycled row through its ViewHolder tag, so the layout is inflated and the
         * fonts are changed only when no row is given for reuse.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.item_scan, viewGroup, false);
                Utils.changeFonts((ViewGroup) view, ScanActivity.this);

                viewHolder = new ViewHolder();
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                viewHolder.checkBox = (ImageView) view.findViewById(R.id.check);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = mLeDevices.get(i);
            final String deviceName = device.getName();
            final String deviceAddress = device.getAddress();
            // A null or empty name falls back to the unknown_device string.
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.deviceName.setText(deviceName);
            } else {
                viewHolder.deviceName.setText(R.string.unknown_device);
            }

            if (isSingle) {
                viewHolder.checkBox.setVisibility(View.GONE);
            } else {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            }

            // The check image follows selectedDevices even when it is hidden in single mode, so a
            // notifyDataSetChanged after any selection change redraws it correctly.
            if (selectedDevices.containsKey(deviceAddress)) {
                viewHolder.checkBox.setImageResource(R.drawable.check);
            } else {
                viewHolder.checkBox.setImageResource(R.drawable.uncheck);
            }

            return view;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.logo:
                clickLogo();
                break;

            case R.id.singleBtn:
                showSingle();
                break;

            case R.id.groupBtn:
                showGroup();
                break;

            case R.id.scan_btn:
                scanLeDevice(true);
                break;

            case R.id.entergroup_btn:
                enterGroup();
                break;

            case R.id.info_btn:
                startActivity(new Intent(this, TutorialActivity.class));
                break;

            default:
                break;
        }
    }

    @Override
    protected void onStartScan(){
        // The scan button, the group button and the selection are reset together, so no check
        // marks or group entry carry over from the earlier list.
        scanBtn.setVisibility(View.GONE);
        scanProgressBar.setVisibility(View.VISIBLE);
        enterGroupBtn.setVisibility(View.GONE);
        selectedDevices.clear();
    }

    @Override
    protected void onStopScan(){
        // Swaps the progress bar back only while the scan button is not showing; if it is already
        // shown, nothing changes.
        if (!scanBtn.isShown()) {
            scanBtn.setVisibility(View.VISIBLE);
            scanProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final BluetoothDevice device = getLeDeviceListAdapter().getDevice(position);
        // The adapter may return null for the position, and then the tap is ignored.
        if (device == null) return;

        if (isSingle) {

            final Intent intent = new Intent(this, SingleMainActivity.class);
            intent.putExtra("DEVICE_NAME", device.getName());
            intent.putExtra("DEVICE_ADDRESS", device.getAddress());
            intent.putExtra("DESTROY_VALUE", "false");
            // The hook runs before the new activity starts, the same order enterGroup uses.
            onEnterControlAcitvity();
            startActivity(intent);

        } else {
            // A second tap on the same device removes it, so each tap flips that device in or out
            // of the selection.
            if (selectedDevices.containsKey(device.getAddress()))
                selectedDevices.remove(device.getAddress());
            else selectedDevices.put(device.getAddress(), true);
            // The button shows only for two to four devices: one selected hides it, four shows it,
            // and a fifth hides it again.
            enterGroupBtn.setVisibility(
                    selectedDevices.size() > 1 && selectedDevices.size() < 5 ? View.VISIBLE : View.GONE);

            mDeviceListAdapter.notifyDataSetChanged();
        }
    }

    private void enterGroup() {
        List<String> selectedDeviceAddress = new ArrayList<String>();
        List<String> selectedDeviceName = new ArrayList<String>();
        // Walking the adapter instead of the map keeps the two arrays in list order with matching
        // indices. A selected address that is no longer in the adapter is left out, and a name may
        // be null.
        for (int i = 0; i < mDeviceListAdapter.getCount(); i++) {
            String addr = mDeviceListAdapter.getDevice(i).getAddress();
            String name = mDeviceListAdapter.getDevice(i).getName();
            if (selectedDevices.containsKey(addr)) {
                selectedDeviceAddress.add(addr);
                selectedDeviceName.add(name);
            }
        }

        final Intent intent = new Intent(this, GroupMainActivity.class);
        intent.putExtra("GROUP_DEVICE_ADDRESS",
                selectedDeviceAddress.toArray(new String[selectedDeviceAddress.size()]));
        intent.putExtra("GROUP_DEVICE_NAMES",
                selectedDeviceName.toArray(new String[selectedDeviceName.size()]));

        onEnterControlAcitvity();
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * selectedDevices is kept when switching to single mode, so showGroup can restore the earlier
     * selection and recompute the button's visibility.
     */
    private void showSingle() {
        singleBtn.setBackgroundColor(Color.GRAY);
        groupBtn.setBackgroundColor(Color.TRANSPARENT);
        isSingle = true;
        mDeviceListAdapter.notifyDataSetChanged();
        enterGroupBtn.setVisibility(View.GONE);
    }

    private void showGroup() {
        groupBtn.setBackgroundColor(Color.GRAY);
        singleBtn.setBackgroundColor(Color.TRANSPARENT);
        isSingle = false;
        mDeviceListAdapter.notifyDataSetChanged();

        enterGroupBtn.setVisibility(
                selectedDevices.size() > 1 && selectedDevices.size() < 5 ? View.VISIBLE : View.GONE);

    }

    private ServiceConnection nlServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }
    };

    /**
     * A tap more than 1200 ms after the previous one resets the counter to zero and only records
     * the time. Each quicker tap increments the counter, and the third increment opens the log
     * menu. For taps at 0, 500, 1000 and 1500 ms, the counter becomes 1, 2 and 3, and the menu
     * opens on the fourth tap. Further quick taps push the counter past 3, so the menu does not
     * reopen until a pause resets the count.
     */
    private void clickLogo() {
        long now = System.currentTimeMillis();
        if (now - lastClickLogoTime > 1200) {
            lastClickLogoTime = now;
            clickLogoCounter = 0;
            return;
        }

        if (++clickLogoCounter == 3) {
            new WittiAlert(this, null, null, new String[] {
                    "Turn On Log", "Turn Off Log", "Email Log"
            }, false, new WittiAlert.Callback() {
                @Override
                public void onOption(int option) {
                    // The option index follows the order of the labels above: 0 turns logging on,
                    // 1 turns it off, and 2 emails the log.
                    switch (option) {
                        case 0:
                            RLog.switchLog(true);
                            break;
                        case 1:
                            RLog.switchLog(false);
                            break;
                        case 2:
                            RLog.emailLog(ScanActivity.this, "support@vendor.example", "Notti Log");
                            break;
                        default:
                            break;
                    }
                }
            }).show();
        }

        // Updated on every tap in a run, so the 1200 ms window is measured from the previous tap
        // rather than the first one.
        lastClickLogoTime = now;
    }
}
