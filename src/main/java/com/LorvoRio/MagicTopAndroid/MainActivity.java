/*
 * Unity-facing activity that exposes device features: a hardware probe, QR scanning through a
 * capture activity, NFC tag ID reading by foreground dispatch, BLE through BleManager, and opening
 * a shop item in an installed app. Most calls from Unity hop to the UI thread with runOnUiThread
 * before touching Android APIs. Results go back through UnitySendMessage to "InternalMsgManager".
 * When a permission is missing, the call returns without acting, and onRequestPermissionsResult
 * resumes the action once the user grants it. NFC tags reach onNewIntent only after StartNFCScan
 * has set up and enabled foreground dispatch.
 */
package com.LorvoRio.MagicTopAndroid;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

public class MainActivity extends UnityPlayerActivity {
	/**
	 * Set by BleManager.initBleData once an adapter is found; guards every BLE call so mBleManager
	 * is never used before it exists. onCreate clears it, as a recreated activity has no manager.
	 */
	public static boolean BLE_INIT = false;
	
	/**
	 * Request code for the QR capture activity, matched again in onActivityResult.
	 */
	private static final int SCANNING_QRCODE_CODE = 1;
    /**
     * These two request codes tell onRequestPermissionsResult which action to resume and tell
     * isPermissionGranted which prompt text to show.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA = 123;
    private final int REQUEST_CODE_ASK_PERMISSIONS_BLE = 124;

	private BleManager mBleManager;
	/**
	 * Per instance, as nfcAdapter, pi and the filters that it guards do not survive recreation.
	 */
	private boolean NFC_INIT = false;
	/**
	 * nfcAdapter, pi, mFilters and mTechLists are filled by initNFCData and init_NFC and passed
	 * together to enableForegroundDispatch.
	 */
	private NfcAdapter nfcAdapter = null;
	private PendingIntent pi = null;
	private IntentFilter[] mFilters;
	private String[][] mTechLists;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		BLE_INIT = false;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private void initNFCData()
	{
		// Returns null on devices without NFC; then nothing is shown, NFC_INIT stays false and the
		// listener is never started.
		nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        if (nfcAdapter != null)
        {
            // When NFC is off, only a dialog is shown and NFC_INIT stays false. A later
            // StartNFCScan runs this again and completes setup once the user has turned NFC on.
            if (nfcAdapter.isEnabled() == false) {
            	showMessageOKCancel("是否打开NFC", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// The dedicated NFC settings screen exists from API 16; older systems fall
                    	// back to the general settings screen.
                    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        	        		startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        	        	else
        	        		startActivity(new Intent(Settings.ACTION_SETTINGS));
                    	UnityPlayer.UnitySendMessage("InternalMsgManager", "GetNfcId", "enterSettingTrue");
                    }
                },new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	UnityPlayer.UnitySendMessage("InternalMsgManager", "GetNfcId", "enterSettingFalse");
	                }
        		}
                );
            }else
            {
                init_NFC();
                NFC_INIT = true;
            }
        }
	}
	
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private void init_NFC()
    {
    	// SINGLE_TOP makes a tag seen while this activity is on top arrive in onNewIntent instead
    	// of starting a new instance.
    	pi = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    	IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
    	tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
    	mFilters = new IntentFilter[]{tagDetected};

        // Only tags supporting NfcA are dispatched, and only through ACTION_TECH_DISCOVERED.
        mTechLists = new String[][] { new String[] { NfcA.class.getName() } };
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
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
        // Tag intents that arrive before NFC setup has finished are ignored.
        if (NFC_INIT && NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent
                .getAction())) {
            processIntent(intent);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private void startNFC_Listener()
    {
    	if ( nfcAdapter != null && NFC_INIT)
	  	{
	  		nfcAdapter.enableForegroundDispatch(this, pi, mFilters, mTechLists);
	  	}
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private void stopNFC_Listener()
    {
    	if (nfcAdapter != null && NFC_INIT)
    		nfcAdapter.disableForegroundDispatch(this);
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public void processIntent(Intent intent) {
		Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// The tag's ID bytes are sent to Unity as a hex string under "GetNfcId".
		String idStr = Utils.bytesToHexString(tagFromIntent.getId(), false);
		UnityPlayer.UnitySendMessage("InternalMsgManager", "GetNfcId", idStr);
	}
    
    // Reports a bit mask: 1 = NFC available, 2 = BLE available
    public void GetHardwareStatus()
    {
    	// Worked example: NFC present on API 10 or later but no BLE gives 1 | 0 = 1; both present
    	// on API 18 or later gives 1 | 2 = 3.
    	int status = 0;
    	int nfcBit = 1;
    	int bleBit = 2;
    	PackageManager pm = getPackageManager();
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
    		nfcBit = 0;
    	
    	if (pm.hasSystemFeature(PackageManager.FEATURE_NFC) == false)
    		nfcBit = 0;
    	
    	// The LE APIs that BleManager uses exist from API 18 (JELLY_BEAN_MR2), so older devices
    	// report no BLE even if the feature flag exists.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
    		bleBit = 0;

    	if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false)
    		bleBit = 0;
    	
    	status = nfcBit | bleBit;
    	UnityPlayer.UnitySendMessage("InternalMsgManager", "GetHardwareStatus", String.valueOf(status));
    }
    
	public void StartQRScan()
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// When this returns false, the scan is started later from
				// onRequestPermissionsResult, if it is granted.
				if (isPermissionGranted(Manifest.permission.CAMERA, REQUEST_CODE_ASK_PERMISSIONS_CAMERA))
				{
					DoQRScan();
				}
			}
		});
	}
	
	private void DoQRScan()
	{
		Intent intent = new Intent();
        intent.setClass(MainActivity.this, MipcaActivityCapture.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, SCANNING_QRCODE_CODE);
	}
	
	public void StartNFCScan() {
		// Below API 10 nothing happens and Unity receives no reply.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			runOnUiThread(new Runnable() {
	           public void run() {
	        	   if (NFC_INIT == false)
	   			   	{
	        		   initNFCData();
	   			   	}
	        	   startNFC_Listener();
	           	}
			});
		}
    }
	
	public void StopNFCScan() {
		runOnUiThread(new Runnable() {
	           public void run() {
	        	   stopNFC_Listener();
	           	}
			});
    }
	
	public void StartBleScan()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			runOnUiThread(new Runnable() {
		           public void run() {
		        	// The system requires location permission before it returns LE scan results on
		        	// API 23 and later.
		        	if (isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_CODE_ASK_PERMISSIONS_BLE))
					{
		   				DoBleScan();
					}
		           }
			});
		}
	}
	
	private void DoBleScan()
	{
		// The manager is created once and initialised while BLE_INIT is false. The second check is
		// needed because initialisation can fail when no adapter exists, and then no scan is
		// started.
		if (BLE_INIT == false)
   		{
   			if (null == mBleManager)
   				mBleManager = new BleManager();
   			mBleManager.initBleData(MainActivity.this);
   		}
   		
   		if (BLE_INIT == true)
   			mBleManager.StartBleScan();
	}
	
	public void StopBleScan()
	{
		runOnUiThread(new Runnable() {
	           public void run() {
	        	   // Each BLE forwarder skips the call while BLE_INIT is false, so calls made
	        	   // before a successful DoBleScan are dropped.
	        	   if (BLE_INIT)
	        		   mBleManager.StopBleScan();
	           }
			});
	}
	
	public void SendBleCommand(final String cmd)
	{
		runOnUiThread(new Runnable() {
	           public void run() {
	        	   if (BLE_INIT)
	        		   mBleManager.SendBleCommand(cmd);
	           }
			});
	}
	
	public void SenBleData(final String data)
	{
		runOnUiThread(new Runnable() {
	           public void run() {
	        	   if (BLE_INIT)
	        		   mBleManager.SendBleData(data);
	           }
			});
	}
	
	public void DisconnectBle()
	{
		runOnUiThread(new Runnable() {
	           public void run() {
	        	   if (BLE_INIT)
	        		   mBleManager.DisconnectBle();
	           }
			});
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCANNING_QRCODE_CODE:
                if (resultCode == RESULT_OK){
                    // The capture activity returns the decoded text under the "result" extra, and
                    // it is passed on to Unity unchanged.
                    String qrResultQuery=    data.getExtras().getString("result");
                    UnityPlayer.UnitySendMessage("InternalMsgManager", "GetQRString", qrResultQuery);
                }
                break;
        }
    }
	
	/**
	 * Returns true only if the permission is already held. Otherwise it returns false and asks for
	 * it. It asks directly when the system says a rationale is due. It shows its own explanation
	 * dialog first when no rationale is due (the first request, or after "don't ask again"); OK
	 * then requests and Cancel does nothing.
	 */
	private boolean isPermissionGranted(final String permission, final int request_code)
	{
		boolean isGranted = false;
        int permissionState = ContextCompat.checkSelfPermission(MainActivity.this, permission);
        String desc = "";
        // The prompt text is chosen by request code; any other code gets an empty message.
        if (request_code == REQUEST_CODE_ASK_PERMISSIONS_CAMERA)
        	desc = "请授权使用摄像头进行二维码扫描";
        if (request_code == REQUEST_CODE_ASK_PERMISSIONS_BLE)
        	desc = "请授权使用位置信息进行蓝牙扫描";
        
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permission)) {
                showMessageOKCancel(desc, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[] {permission}, request_code);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            	
                return isGranted;
            }

            ActivityCompat.requestPermissions(MainActivity.this, new String[] {permission}, request_code);
        }
        else
        {
        	isGranted = true;
        }
        
        return isGranted;
	}
	
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", cancelListener)
                .create()
                .show();
    }
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS_CAMERA:
                // grantResults is empty when the request was interrupted, so the length check
                // keeps that case from starting a scan.
                if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    DoQRScan();
                }
                break;
            case REQUEST_CODE_ASK_PERMISSIONS_BLE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    DoBleScan();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
	
    /**
     * Searches the installed packages case-insensitively for one fixed package name and builds
     * that app's item URL from itemId. The string "null" marks the case where the package was not
     * found, and then false is returned with no intent sent.
     */
    public boolean TryAccessShopItem(String itemId)
	{
		String url = "null";
		
		List<PackageInfo> packages = getPackageManager().getInstalledPackages(0); 
		for(int i=0;i<packages.size();i++) { 
            PackageInfo packageInfo = packages.get(i); 
            if(packageInfo.packageName.equalsIgnoreCase("com.taobao.taobao")) 
            {
            	url = "taobao://item.taobao.com/item.htm?id=" + itemId;
            	break;
            }
        }
		
		if(!url.equalsIgnoreCase("null")){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);    
			intent.setData(Uri.parse(url));
			// NEW_TASK opens the item outside this activity's task, so the Unity activity stays as
			// it was underneath.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
			return true;
	    }
		else
			return false;
	}
}
