/*
 * Connects over Bluetooth LE to one matching device and relays its traffic to Unity. initBleData
 * must run first: it stores the activity and adapter and registers a receiver for adapter on/off
 * changes. StartBleScan starts a legacy LE scan, or asks the user to enable Bluetooth, in which
 * case the receiver starts the scan once the adapter reports STATE_ON. The scan callback connects
 * to the first matching device. The GATT callback then discovers services, caches the
 * characteristics of service fff0 and tells Unity "true". Hex strings from Unity are written
 * through the cached handles, and notifications return to Unity as hex.
 */
package com.LorvoRio.MagicTopAndroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Owns one GATT connection at a time to a device whose advertised name starts with "LORVORIO.COM
 * LINDONG", and reports state to Unity through "InternalMsgManager.GetBleStatus".
 */
@SuppressLint("NewApi")
public class BleManager {
	/**
	 * Stays null until initBleData finds an adapter; StartBleScan and StopBleScan do nothing while
	 * it is null.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private Activity mCurrentActivity;
	/**
	 * The single live connection, set by the scan callback and cleared when the link drops. While
	 * it is non-null, later scan matches connect no second device.
	 */
	private BluetoothGatt mBluetoothGatt;

	/**
	 * Filled by onDiscoverServices. The write methods check both their handle and mBluetoothGatt
	 * before use.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private BluetoothGattCharacteristic mCommandCharacteristic;
	private BluetoothGattCharacteristic mDataCharacteristic;

	/**
	 * Lets scanning resume on its own after the user accepts the enable request that StartBleScan
	 * opens. Intermediate states such as turning on or turning off are ignored.
	 */
	private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// The fallback 0 matches neither STATE_ON nor STATE_OFF, so a broadcast without
				// the extra falls through to default.
				final int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				switch (blueState)
				{
				case BluetoothAdapter.STATE_ON:
			        StartBleScan();
					break;
				case BluetoothAdapter.STATE_OFF:
					UnityPlayer.UnitySendMessage("InternalMsgManager", "GetBleStatus", "blestatus4");
					break;
				default:
					break;
				}
			}
		}
	};
	
	private static IntentFilter makeBluetoothStateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}

	/**
	 * Must run before any other method, since the scan callback and StartBleScan use
	 * mCurrentActivity. When the device has no Bluetooth service or adapter, MainActivity.BLE_INIT
	 * stays false and nothing is registered.
	 */
	public void initBleData(Activity activity)
	{
		mCurrentActivity = activity;
		final BluetoothManager bluetoothManager = (BluetoothManager) mCurrentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null)
		{
			mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter != null)
			{
				mCurrentActivity.registerReceiver(mBluetoothStateReceiver, makeBluetoothStateIntentFilter());
		        MainActivity.BLE_INIT = true;
			}
		}
	}
	
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        	// Logged for every scan result, whether or not the device matches.
        	Log.e("BleManager", "rssi  is " + rssi);
            // Scan results arrive off the UI thread; stopping the scan and connecting are done on
            // it. The first matching device wins: results already queued find the handle set and
            // connect no second time.
            mCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	if (null != device && device.getName() != null && device.getName().startsWith("LORVORIO.COM LINDONG"))
                	{
                		// The scan is stopped before connecting, so a connection attempt is not
                		// left running beside an active scan.
                		mBluetoothAdapter.stopLeScan(mLeScanCallback);
                		if (mBluetoothGatt == null)
                    		mBluetoothGatt = device.connectGatt(mCurrentActivity, false, mBleGattCallback);
                	}
                }
            });
        }
   };
   
   private final BluetoothGattCallback mBleGattCallback = new BluetoothGattCallback() {
	   @Override
	   public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		   if (newState == BluetoothProfile.STATE_CONNECTED) {
			   // Characteristic handles are only known after discovery, so commands sent before
			   // "true" reaches Unity find none and write nothing.
			   gatt.discoverServices();
		   } else if (newState == BluetoothProfile.STATE_DISCONNECTED){
			   // Closing releases the client. Clearing the handle lets the next scan connect
			   // again, and "false" tells Unity the link is gone whatever caused it.
			   gatt.close();
			   mBluetoothGatt = null;
			   UnityPlayer.UnitySendMessage("InternalMsgManager", "GetBleStatus", "false");
		   }
	   }
	   
	   @Override
	   public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		   // When discovery fails, nothing is cached and Unity never receives "true" for this
		   // connection.
		   if (status == BluetoothGatt.GATT_SUCCESS) {
			   onDiscoverServices(gatt.getServices());
	       }
	   }
	   
	   @Override
	   public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	   }
	   
	   @Override
	   public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	   {
		   // Each notification goes out as the prefix "nfcstatus" followed by the hex form of the
		   // value; a two-byte value adds four hex characters.
		   UnityPlayer.UnitySendMessage("InternalMsgManager", "GetBleStatus", "nfcstatus" + Utils.bytesToHexString(characteristic.getValue(), false));
	   }
	   
	   @Override
	   public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	   {
	   }
	   
	   @Override
	   public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status){
		   super.onReadRemoteRssi(gatt, rssi, status);
	       if (status == BluetoothGatt.GATT_SUCCESS) {
	            Log.e("BleManager", "rssi ------" + rssi);
	        }
	   }
	};

    /**
     * Only service fff0 is used: fff1 takes commands, fff2 takes data, fff4 notifies.
     * Notifications need both the local flag and the write of descriptor 2902 on the remote side;
     * one GATT write runs at a time, so no other descriptor is written.
     */
    private void onDiscoverServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            // Services are matched by the full 128-bit string form of the 16-bit UUID fff0. The
            // method returns after the first such service, and if none is found Unity hears
            // nothing.
            if (gattService.getUuid().toString().equals("0000fff0-0000-1000-8000-00805f9b34fb")) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                	if (gattCharacteristic.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb"))
                		mCommandCharacteristic = gattCharacteristic;
                	else if (gattCharacteristic.getUuid().toString().equals("0000fff2-0000-1000-8000-00805f9b34fb"))
                    	mDataCharacteristic = gattCharacteristic;
                	else if (gattCharacteristic.getUuid().toString().equals("0000fff4-0000-1000-8000-00805f9b34fb"))
                	{
                		mNotifyCharacteristic = gattCharacteristic;
                		mBluetoothGatt.setCharacteristicNotification(gattCharacteristic,true);
                		for(BluetoothGattDescriptor dp : gattCharacteristic.getDescriptors())
                		{   
                		     // 2902 is the standard Client Characteristic Configuration
                		     // descriptor; writing ENABLE_NOTIFICATION_VALUE to it makes the
                		     // device start sending notifications.
                		     if (!dp.getUuid().toString().equals("00002902-0000-1000-8000-00805f9b34fb")) continue;
                		     dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);  
                		     mBluetoothGatt.writeDescriptor(dp);  
                		} 
                	}
                }
                
                // Sent once the fff0 characteristics have been walked, even if some of the three
                // handles were not found.
                UnityPlayer.UnitySendMessage("InternalMsgManager", "GetBleStatus", "true");
                return;
            }
        }
    }

    /**
     * Safe to call again after a disconnect, because a null mBluetoothGatt allows the next match
     * to connect.
     */
    public void StartBleScan()
    {
    	if (null != mBluetoothAdapter)
    	{
	        if (mBluetoothAdapter.isEnabled()) {
	        	mBluetoothAdapter.startLeScan(mLeScanCallback);
	        } else {
	            mCurrentActivity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
	        }
    	}
    }
    
    public void StopBleScan()
    {
    	if (null != mBluetoothAdapter)
    	{
    		// Must pass the same callback instance that started the scan, which is why it is kept
    		// as a field.
    		mBluetoothAdapter.stopLeScan(mLeScanCallback);
    	}
    }
    
    public void SendBleCommand(String cmd)
    {
    	// A non-null handle does not guarantee discovery has finished, so mCommandCharacteristic may
    	// still be unset here; nothing is written then.
    	if ( mBluetoothGatt != null && mCommandCharacteristic != null)
    	{
    		mCommandCharacteristic.setValue(Utils.hexStringToBytes(cmd));
    		mBluetoothGatt.writeCharacteristic(mCommandCharacteristic);
	    }
    }
 
    /**
     * Works the same way as SendBleCommand, but targets the fff2 handle.
     */
    public void SendBleData(String data)
    {
    	if ( mBluetoothGatt != null && mDataCharacteristic != null)
    	{
    		mDataCharacteristic.setValue(Utils.hexStringToBytes(data));
    		mBluetoothGatt.writeCharacteristic(mDataCharacteristic);
	    }
    }
    
    /**
     * Only asks the stack to disconnect. The close, the clearing of the handle and the "false"
     * message follow in onConnectionStateChange when STATE_DISCONNECTED arrives.
     */
    public void DisconnectBle()
    {
    	if ( mBluetoothGatt != null)
    	{
    		mBluetoothGatt.disconnect();
    	}
    }
}
