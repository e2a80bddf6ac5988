/*
 * Runs wifi and BLE beacon positioning on its looper and hands the scans to a native positioning
 * library. Wifi results arrive through WifiScanReceiver, are condensed by handleWifiScan into a
 * ScanState and posted back here as MSG_WIFI_LOCATING. Beacon packets arrive through
 * BleScanCallback into beaconMap, which MSG_BEACON_BLE_LOCATING reads every 1500 ms. Positive
 * native status codes become location strings posted to LocationHandler; other codes go to
 * onEngineCode. Data reloads run on the looper and wrap the file copy in a native deinit/init
 * pair. release nulls the context and queues native teardown.
 */
package com.melvilia.location;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 *
 * 处理 wifi + ble 定位逻辑
 *
 */
public class LocationWifiBLEHandler extends Handler {
    /**
     * Gates wifi work: WifiScanReceiver, triggerWifiScan, onWifiScanTimeout and handleWifiLocation
     * all do nothing while it is false, so clearing it stops the scan loop at its next step.
     */
    boolean locating;

    // BLE
    private final int beaconScanIntervalMs = 1500;
    /**
     * Null until resetBeaconUuidIndexBuffer runs. calcBeaconLocation looks entries up by the
     * beacon's UUID string, so only beacons whose UUID is a key here are sent to the native
     * calculation.
     */
    private HashMap beaconUuidIndexMap;     // uuidstring --> BeaconUuidIndex

    // scanning
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set once in initBluetooth. While it is false, starting, stopping and restarting BLE scans
     * all do nothing, so beaconMap stays empty.
     */
    private boolean bluetoothAvailable;
    /**
     * True between startBleLocating and stopBleLocating. restartBleScan only cycles the scan, and
     * calcBeaconLocation only posts a result, while it is set.
     */
    private boolean bleScanning;

    /**
     * Static, so every handler instance shares one lock. It guards beaconMap between
     * BleScanCallback and calcBeaconLocation.
     */
    static Object lock = new Object();  // 互斥锁
    /**
     * Keyed by device address with SignalTracker values. BleScanCallback adds entries, and
     * calcBeaconLocation removes them once they are no longer recent.
     */
    HashMap beaconMap;          // map of currently visible beacons. Is synchronized to a lock object here

    /*
    * implementation of Bluetooth LeScanCallback:
    * called when a new beacon has been detected
    */
    private BluetoothAdapter.LeScanCallback leScanCallback ;

    // main Handler thread
    private final static int MSG_WIFI_LOCATING = 1001;
    private final static int MSG_WIFI_SCAN_TIMEOUT = 1002;
    private final static int MSG_CLEAN_AND_RELEASE = 1005;      // 释放
    private final static int MSG_RELOAD_LOCATION_DATA_FROM_ASSETS = 1010;
    private final static int MSG_RELOAD_LOCATION_DATA_FROM_FILE = 1011;
    /**
     * Reposted every beaconScanIntervalMs by handleMessage itself; stopBleLocating removes it.
     */
    private final static int MSG_BEACON_BLE_LOCATING = 1012;
    /**
     * Once restartBleScan has run, it reposts this every 1000 ms. startBleLocating reschedules it
     * only when one is already pending.
     */
    private final static int MSG_BEACON_BLE_RESTART_SCAN = 1013;

    private LocationCallback2 wifiScanListener;

    WifiManager wifiManager = null;                 // WiFi
    /**
     * Set by triggerWifiScan. WifiScanReceiver discards results that arrive less than 800 ms after
     * it.
     */
    long lastScanTime;                              // 最后一次扫描时间
    /**
     * If no accepted results arrive within this time, onWifiScanTimeout starts another scan.
     */
    private final int scanTimeoutMs = 7000;         // 扫描超时时间
    /**
     * Prevents double registration in startWifiLocating, and unregistering a receiver that was
     * never registered in stopWifiLocating and release.
     */
    private boolean receiverRegistered;             // 扫描的 Intent 广播是否注册

    private String dbPath = null ;
    /**
     * Only used to derive dbPath. Asset and file reloads both overwrite that same path.
     */
    private String dbFileName = "local_data.db";
    private Context context = null;

    private LocationManagement locationManagement = null;           // 定位管理者

    private LocationHandler locationHandler = null;

    // 初始化
    public LocationWifiBLEHandler(Looper looper, Context ctx, LocationHandler handler) {
        // Callbacks and the receiver only keep a reference to this handler. The context is needed
        // from here on for system services and the database path.
        super(looper);

        wifiScanReceiver = new WifiScanReceiver(this);
        wifiScanListener = new DefaultOrientationCallback(this);
        beaconMap = new HashMap();
        leScanCallback = new BleScanCallback(this);

        context = ctx;                                                          // 上下文
        locationHandler = handler;                                              // 主要的 handler
        receiverRegistered = false;

        if(wifiManager == null ){
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);     // 从系统获取 wifi 实例
        }
        
        if(dbPath == null ){
            // The path is resolved once. LocationDbCopier writes to it and nativeInit reads it.
            dbPath = context.getDatabasePath(dbFileName).getPath();
        }

        // The status is not checked here; only reloads report nativeInit's result, through
        // onDataLoadResult.
        nativeInit(dbPath);       // 初始化 C 库

        // handleWifiScan replaces this with a new map on every accepted scan.
        wifiInfoMap = new HashMap();

        // 初始化蓝牙, 如果有的话
        initBluetooth();
    }

    /**
     * Initializes BT adapter.
     */
    private void initBluetooth() {
        // A failure at either step leaves bluetoothAvailable false and shows a toast instead of
        // throwing; wifi locating is unaffected.
        if(bluetoothManager == null ){
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (bluetoothManager == null){
            bluetoothAvailable = false;
            Toast.makeText(context, "bluetooth初始化失败", Toast.LENGTH_SHORT).show();
            return;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if(null == bluetoothAdapter){
            bluetoothAvailable = false;
            Toast.makeText(context, "不能获得bluetoothAdapter", Toast.LENGTH_SHORT).show();
        }else{
            bluetoothAvailable = true;
        }
    }

    /*
    * start BLE scan for beacons
    * (beacons are locally managed)
    */
    void startBleLocating() {
        // With Bluetooth present but switched off, only a toast is shown and bleScanning keeps its
        // old value.
        if (bluetoothAvailable) {
            if (!bluetoothAdapter.isEnabled()) {
                Toast.makeText(context, "请打开手机蓝牙~", Toast.LENGTH_SHORT).show();
            } else {
                // Sends the current locationRange, so a value set by setLocationRange before this
                // start reaches the library.
                nativeSetMapLocationRange(locationRange);
                synchronized (lock) {
                    // Clearing drops trackers from an earlier session so they cannot feed the
                    // first calculation.
                    beaconMap.clear();                  // 清空之前的
                }
                bleScanning = true;
                bluetoothAdapter.startLeScan(leScanCallback);

                // A calculation already queued is pushed back to a full 1500 ms; otherwise the
                // first runs after 1000 ms. Either way only one MSG_BEACON_BLE_LOCATING is
                // pending.
                if (hasMessages(MSG_BEACON_BLE_LOCATING)) {
                    removeMessages(MSG_BEACON_BLE_LOCATING);
                    sendEmptyMessageDelayed(MSG_BEACON_BLE_LOCATING, beaconScanIntervalMs);
                } else {
                    sendEmptyMessageDelayed(MSG_BEACON_BLE_LOCATING, beaconScanIntervalMs - 500);
                }

                // The restart cycle is only rescheduled, to 1000 ms, when one is already pending;
                // a first start does not begin it here.
                if (hasMessages(MSG_BEACON_BLE_RESTART_SCAN)) {
                    removeMessages(MSG_BEACON_BLE_RESTART_SCAN);
                    sendEmptyMessageDelayed(MSG_BEACON_BLE_RESTART_SCAN, beaconScanIntervalMs - 500);
                }
            }
        }
    }

    /**
     * Creates the map on first use and empties it. It must run before addNewBeaconUuidIndex, which
     * needs the map to exist. Until indexes are added, every beacon maps to 0 and is skipped.
     */
    public void resetBeaconUuidIndexBuffer() {
        if (beaconUuidIndexMap == null)
            beaconUuidIndexMap = new HashMap();
        beaconUuidIndexMap.clear();
    }

    public void addNewBeaconUuidIndex(int uuidIndex, String uuidstring) {
        BeaconUuidIndex bi = new BeaconUuidIndex(uuidIndex, uuidstring);
        // Keyed by UUID string, so adding the same string again replaces the earlier index. The
        // key must equal the string SignalTracker.getUuid returns, or the beacon is not found.
        beaconUuidIndexMap.put(bi.getUuidString(), bi);
    }

    /*
    * stop BLE manager.
    * (beacon locating is stopped, if it was started)
    */
    void stopBleLocating() {
        if (bluetoothAvailable) {
            bluetoothAdapter.stopLeScan(leScanCallback);
            removeMessages(MSG_BEACON_BLE_LOCATING);
            removeMessages(MSG_BEACON_BLE_RESTART_SCAN);
            bleScanning = false;
            // Runs the same native cleanup that stopWifiLocating runs.
            nativeCleanLocateData();
            synchronized (lock) {
                beaconMap.clear();
            }
        }
    }

    /*
    * Parse a Beacon and return a Beacon object.
    * Returns null, if the scan record does not represent an iBeacon.
    */
    BeaconInfo parseBeacon(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BeaconInfo beaconInfo = null;
        // A null record yields null, the same as a record that fails the byte checks.
        if (scanRecord == null)
            return null;

        // Check that the Bluetooth LE Scan Record conforms to the format used for iBeacons
        if ((scanRecord[0] & 0xFF) == 0x02 && (scanRecord[1] & 0xFF) == 0x01 &&
                ((scanRecord[2] & 0xFF) == 0x04 || (scanRecord[2] & 0xFF) == 0x06) && (scanRecord[7] & 0xFF) == 0x02 && (scanRecord[8] & 0xFF) == 0x15) {
            beaconInfo = new BeaconInfo();
            beaconInfo.rssi = rssi;
            beaconInfo.address = device.getAddress();

            // Bytes 9 to 29 hold the 21-byte payload. parseBeaconFields reads 16 UUID bytes, two
            // major bytes, two minor bytes and one tx power byte from it.
            byte[] dst = new byte[21];
            System.arraycopy(scanRecord, 9, dst, 0, 21);
            parseBeaconFields(dst, beaconInfo);
        }
        return beaconInfo;
    }

    /*
    * Bluetooth LE scan record structure
    */
    private void parseBeaconFields(byte[] scanRecord, BeaconInfo beaconInfo) {


        // separate UUID from remaining fields
        ByteBuffer tmp = ByteBuffer.wrap(scanRecord, 0, 16).order(ByteOrder.BIG_ENDIAN);
        // The first eight big-endian bytes form the UUID's high half and the next eight its low
        // half, so the UUID keeps the byte order it was sent in.
        long mostSigBits = tmp.getLong();
        long leastSigBits = tmp.getLong();
        beaconInfo.uuid = new UUID(mostSigBits, leastSigBits);
        // Major and minor are big-endian unsigned 16-bit values: bytes 0x01 and 0x02 give 258, and
        // the range is 0 to 65535.
        beaconInfo.major = (scanRecord[16] & 0xFF) * 0x100 + (scanRecord[17] & 0xFF);
        beaconInfo.minor = (scanRecord[18] & 0xFF) * 0x100 + (scanRecord[19] & 0xFF);
        // Assigned from a signed byte, so 0xC5 becomes -59; any byte from 0x80 up is negative.
        beaconInfo.txPower = scanRecord[20];
    }

    /*
    * Convert list of visible iBeacons to scan structure
    * to be sent to the positioning binarie.
    */
    private void calcBeaconLocation() {
        // Runs on the looper every 1500 ms. It builds the list under the lock, then calls the
        // native library outside the lock.
        ArrayList<ScanBeaconInfo> uuidInfoList = new ArrayList<ScanBeaconInfo>();

        int chooseCount = 0;
        synchronized (lock) {
            Iterator it = beaconMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                SignalTracker sig = (SignalTracker) item.getValue();
                // Stale trackers are removed through the iterator while the lock is held.
                if (!sig.isRecent()) {
                    it.remove();
                    continue;
                }

                int uuidIndex = getBeaconUuidIndex(sig.getUuid());
                // A beacon whose UUID has no registered index, or is registered as 0, stays in the
                // map but is not sent.
                if (uuidIndex == 0) {
                    continue;
                }

                // Carries the UUID index, major, minor and the tracker's average rssi to the
                // native side.
                ScanBeaconInfo uuid = new ScanBeaconInfo();
                uuid.setUuidIndex(uuidIndex);   // uuid index
                uuid.setMajorMinorRssi(sig.getMajor(), sig.getMinor(), sig.getAverage());
                uuidInfoList.add(uuid);
                chooseCount++;
            }

        }

        // Nothing is sent when no known beacon is recent. chooseCount and the list size grow
        // together, so the two checks agree.
        if (chooseCount == 0 || uuidInfoList.size() == 0) {
            return;
        }
        Log.i("locate_core", "chooseCount: " + beaconMap.size() + ", " + chooseCount + ", " + uuidInfoList.size());
        /*
        * make call to positioning binarie
        */
        int status = nativeCalcBeaconLocationStatus(uuidInfoList);
        Log.i("locate_core", "ble handler code: " + status);

        // A positive status means a location string is ready. Status 10 is posted as message 1106,
        // and any other positive code as 1105. Zero or a negative code goes to onEngineCode.
        if (status > 0) {
            String beaconLocationString = nativeGetBLELocationString();
            // The result is dropped once scanning has stopped or release has cleared
            // locationHandler.
            if (bleScanning && beaconLocationString != null && locationHandler != null) {
                if (status == 10) {
                    locationHandler.obtainMessage(1106,
                            beaconLocationString).sendToTarget();
                } else {
                    locationHandler.obtainMessage(1105,
                            beaconLocationString).sendToTarget();
                }
            }
        } else {
            Log.i("QK_Locate", "ble handler code: " + status) ;
            onEngineCode(status);
        }
    }

    /**
     * 0 means "no index", either because the buffer was never reset or because the UUID is
     * unknown.
     */
    private int getBeaconUuidIndex(String uuid) {
        int ret = 0;
        if (beaconUuidIndexMap == null) {
            ret = 0;
        } else {
            BeaconUuidIndex bi = (BeaconUuidIndex) beaconUuidIndexMap.get(uuid);
            if (bi != null) {
                ret = bi.getUuidIndex();
            }
        }
        return ret;
    }

    /*
    * 重新启动 BLE 扫描
    */
    private void restartBleScan() {
        // Stops and restarts the scan and then reposts itself every 1000 ms. This keeps the cycle
        // going until bleScanning or bluetoothAvailable is false, or stopBleLocating removes the
        // message.
        if (bluetoothAvailable && bleScanning) {
            bluetoothAdapter.stopLeScan(leScanCallback);
            bluetoothAdapter.startLeScan(leScanCallback);
            if (hasMessages(MSG_BEACON_BLE_RESTART_SCAN)) {
                removeMessages(MSG_BEACON_BLE_RESTART_SCAN);
            }
            sendEmptyMessageDelayed(MSG_BEACON_BLE_RESTART_SCAN, 1000);
        }
    }

    private HashMap wifiInfoMap;

    // 启动WiFi
    void startWifiLocating() {
        // With wifi off it only shows a toast; locating and the receiver are left as they were.
        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(context, "请开启手机wifi", Toast.LENGTH_SHORT).show();
            return ;
        }

        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter() ;
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) ;
            context.registerReceiver(wifiScanReceiver, filter);
            receiverRegistered = true ;
        }

        nativeSetMapLocationRange(locationRange);
        wasLocatingBeforeReload = true;         // 在指纹库重新加载之后重新启动
        locating = true;                        // 标记为定位中
        triggerWifiScan();                      // 触发 wifi 扫描
    }

    // 设置扫描范围
    void setLocationRange(float meters) {
        // The range is stored in degrees, converted by GeoUtils, and sent again at each wifi or
        // BLE start; the default is 0.00001.
        locationRange = (float) GeoUtils.metersToDegrees(meters);
        nativeSetMapLocationRange(locationRange);
    }

    void setSpecialBeaconEnabled(boolean enabled) {
        nativeSetEnableSpecialBeacon(enabled);
    }

    private String mapCode = null ;                         // 地图编号
    private boolean checkOnlineVersion = false;             // 是否检查线上版本
    private boolean wasLocatingBeforeReload = false;        // 重新加载地图之前的定位状态
    
    private QKLoadDataListener loadListener = null;

    /**
     * Every case runs on this handler's looper, so reloads, native calculations and teardown never
     * overlap each other.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_WIFI_LOCATING:
            handleWifiLocation(msg);
            break;

        case MSG_WIFI_SCAN_TIMEOUT:
            onWifiScanTimeout();
            break;

        // Queued by release, so native teardown runs after messages already in the queue.
        case MSG_CLEAN_AND_RELEASE:
            nativeCleanLocateData();
            nativeDeInit();
            break;

        case MSG_RELOAD_LOCATION_DATA_FROM_ASSETS:
            reloadDatabaseFromAssets((String) msg.obj);
            break;

        case MSG_RELOAD_LOCATION_DATA_FROM_FILE:
            reloadDatabase((String) msg.obj);
            break;

        case MSG_BEACON_BLE_LOCATING:
            calcBeaconLocation();
            // Reposts after each calculation, giving a fixed 1500 ms beacon cycle until
            // stopBleLocating removes it.
            sendEmptyMessageDelayed(MSG_BEACON_BLE_LOCATING, beaconScanIntervalMs);
            break;

        case MSG_BEACON_BLE_RESTART_SCAN:
            restartBleScan();
            break;

        default:
            break;
        }
    }

    /**
     * The listener is replaced on every call and is the one onDataLoadResult notifies; the reload
     * runs later on the looper. path is an asset name when isFromAsset is true, otherwise a file
     * path copied over dbPath.
     */
    void loadLocationFile(boolean isFromAsset, String path, QKLoadDataListener listener) {
        loadListener = listener;
        if(isFromAsset){
            obtainMessage(MSG_RELOAD_LOCATION_DATA_FROM_ASSETS, path).sendToTarget();
        }else{
            obtainMessage(MSG_RELOAD_LOCATION_DATA_FROM_FILE, path).sendToTarget();
        }

    }

    private void reloadDatabaseFromAssets(String assetsFileName) {
        // nativeDeInit runs before the file at dbPath is deleted and rewritten, and nativeInit
        // runs after it. Unlike reloadDatabase, this path does not check the online version.
        wasLocatingBeforeReload = locating;
        locating = false;                       // 加载过程再停止定位
        nativeDeInit();                         // 反初始化
        boolean copied = new LocationDbCopier(context, dbPath, null).prepareDatabaseFromAsset(assetsFileName);
        int iniret = nativeInit(dbPath);
        if (wasLocatingBeforeReload) {
            // locating is set here as well, so it stays true even when startWifiLocating returns
            // early because wifi is off.
            locating = true;
            startWifiLocating();
        }
        // A failed copy reports -1 whatever nativeInit returned.
        onDataLoadResult(copied ? iniret : -1);
    }

    private void reloadDatabase(String fileName) {
        wasLocatingBeforeReload = locating;
        locating = false;                   // 加载库的时候停止定位
        nativeDeInit();                     // 反初始化
        boolean copied = new LocationDbCopier(context, dbPath, null).prepareDatabase(fileName);        // 处理库
        int iniret = nativeInit(dbPath);                                              // 重新初始化库
        // Runs after nativeInit, so the version it reads comes from the reloaded library.
        checkOnlineDbVersion();                                                       // 检查库的版本
        if (wasLocatingBeforeReload) {
            locating = true;
            startWifiLocating();                                                      // 重新启动
        }
        onDataLoadResult(copied ? iniret : -1) ;                                     // 返回加载结果
    }

    /**
     * Maps 0 to callback 1 and any negative value to -1; a positive value calls nothing. For
     * example, a failed copy passes -1 and the listener gets -1.
     */
    private void onDataLoadResult(int iniret) {
        if(loadListener != null){
            if (iniret == 0) {
                loadListener.onDataLoadCallback(1) ;
            }
            else if (iniret < 0) {
                loadListener.onDataLoadCallback(-1) ;
            }
        }
    }

    private void checkOnlineDbVersion() {
        Log.i("QK_Locate", "checkOnlineDBVersionIfNeeded, mIscheckOnlineVersion: " + checkOnlineVersion);
        // The flag is cleared before use, so each setCheckOnlineVersionFlag call starts the update
        // service at most once, and only on a file reload.
        if (checkOnlineVersion) {
            checkOnlineVersion = false;
            int dbVersion = nativeGetLocationFileVersion();
            Log.i("QK_Locate", "mCurrentMapID: " + mapCode + ",db version: " + dbVersion);
            if (mapCode != null && dbVersion > 0) {
                Intent intent = new Intent("com.zalrotix.service.DataUpdateService");
                // setPackage limits the intent to this app; it carries the map code and the
                // version.
                intent.setPackage(context.getPackageName());
                intent.putExtra("extra_map_building_id", mapCode);
                intent.putExtra("extra_finger_version", dbVersion);
                context.startService(intent);
            }
        }

    }

    /**
     * Takes effect on the next reloadDatabase; asset reloads ignore it.
     */
    public void setCheckOnlineVersionFlag(String mapCode, boolean checkOnlineVersion) {
        this.mapCode = mapCode;
        this.checkOnlineVersion = checkOnlineVersion;
    }

    void stopWifiLocating() {
        if (receiverRegistered) {
            context.unregisterReceiver(wifiScanReceiver);
            receiverRegistered = false;
        }

        // Clearing locating makes any MSG_WIFI_LOCATING already queued return without a
        // calculation. BLE scanning is not touched.
        locating = false;
        if (hasMessages(MSG_WIFI_SCAN_TIMEOUT)) {
            removeMessages(MSG_WIFI_SCAN_TIMEOUT);                // 停止启动 wifi 的 msg
        }
        nativeCleanLocateData();                        // C++ 清除定位数据
    }

    void triggerWifiScan() {
        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(context, "请开启手机wifi", Toast.LENGTH_SHORT).show();
            return ;
        }

        // Each trigger replaces the pending timeout, so the timeout fires only after 7000 ms
        // without a new trigger.
        if(locating){
            removeMessages(MSG_WIFI_SCAN_TIMEOUT);
            sendEmptyMessageDelayed(MSG_WIFI_SCAN_TIMEOUT, scanTimeoutMs);               // 7s 扫描一次
            wifiManager.startScan();
            lastScanTime = System.currentTimeMillis();
        }
    }

    // 扫描结果超时未到, 重新扫描
    private void onWifiScanTimeout() {
        // Rescans and re-arms the timeout without updating lastScanTime, so the next results are
        // accepted as long as 800 ms have passed since the last trigger.
        if (locating) {
            wifiManager.startScan();
            sendEmptyMessageDelayed(MSG_WIFI_SCAN_TIMEOUT, scanTimeoutMs);
            if (wifiManager.isWifiEnabled()) {
                Toast.makeText(context, "定位校准中", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "请开启手机wifi", Toast.LENGTH_SHORT).show();
            }
            nativeDoSomethingforWifi();
        }
    }

    void release() {
        locating = false;
        // Cleared first, so calculations still queued post nothing.
        locationHandler = null;            // handler
        if (receiverRegistered) {
            context.unregisterReceiver(wifiScanReceiver);
            receiverRegistered = false;
        }

        stopBleLocating();

        // Native deinit is queued, not called, so it runs after messages already queued. Context
        // and wifiManager are nulled right after; the start methods need both and must not be
        // called after release.
        sendEmptyMessage(MSG_CLEAN_AND_RELEASE);
        locationManagement = null;
        wifiManager = null;
        context = null;
    }

    // WiFi 扫描接收到消息
    BroadcastReceiver wifiScanReceiver;

    /**
     * Called from WifiScanReceiver on the thread that delivers the broadcast. It only builds the
     * scan summary and posts it here for the native call.
     */
    void handleWifiScan(List<ScanResult> wifiInfoList) {


        HashMap wifiList = new HashMap() ;
        wifiInfoMap.clear();
        /*
        * Put all received WiFi scans into a HashMap.
        */
        for(ScanResult res: wifiInfoList) {
            String bssid = res.BSSID;
            // wifiInfoMap was just cleared, so this lookup finds nothing. Each BSSID gets a new
            // ScanRecord holding this scan's level, and a BSSID listed twice keeps the later
            // entry.
            ScanRecord stored = (ScanRecord) wifiInfoMap.get(bssid);
            if (stored == null) {
                stored = new ScanRecord(res.BSSID, res.SSID, res.frequency);
            }
            stored.addSample(res.level);
            wifiList.put(bssid, stored);
        }
        wifiInfoMap.clear();
        wifiInfoMap = wifiList;

        ScanState scanState = buildWifiInfo(wifiInfoMap);
        // A scan with only 5 GHz results gives count 0 and is not sent.
        if (scanState.count > 0) {
            obtainMessage(MSG_WIFI_LOCATING, scanState).sendToTarget();
        } else {
            Log.i("QK_Locate", "no wifi info to calc");
        }
    }

    /**
     * Builds "name,average" pairs joined by ';'; for example two records give "n1,-60;n2,-72" with
     * count 2. Records at 3000 MHz or more (the 5 GHz band) are left out. An empty map leaves count
     * at 0.
     */
    private ScanState buildWifiInfo(HashMap wifiStateMap){
        ScanState scanState = new ScanState(this);
        StringBuffer sb = new StringBuffer();
        int nWifiCount = 0;
        if (wifiStateMap != null && wifiStateMap.size() != 0) {
            Iterator it = wifiStateMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry item = (Map.Entry) it.next();
                ScanRecord si = (ScanRecord) item.getValue();
                if (si != null && si.getFrequency() < 3000) {
                    if (sb.length() > 0) {
                        sb.append(";");
                    }
                    sb.append(si.bssid + "," + si.getAverage());
                    nWifiCount++;
                }
            }
            scanState.scanInfo = sb.toString();
            scanState.count = nWifiCount ;
        }

        return scanState;
    }

    private void handleWifiLocation(Message msg) {
        // Checked again because this message may have been queued before stopWifiLocating or a
        // reload cleared the flag.
        if(!locating) {
            // 已经停止了扫描
            return;
        }

        ScanState scanState = (ScanState) msg.obj;
        if (scanState == null || scanState.count == 0) {
            return;
        }

        /*
        * call to positioning binary
        */
        int status = nativeCalcWifiLocationStatus(scanState.scanInfo, scanState.count);
        // A positive status posts the wifi location string to LocationHandler as message 1001;
        // zero or a negative code goes to onEngineCode.
        if(status > 0) {
            String wifiLocationString = nativeGetWifiLocationString();
            if(locating && wifiLocationString != null && locationHandler != null) {
                locationHandler.obtainMessage(1001, wifiLocationString).sendToTarget();
            }
        } else {
            Log.i("QK_Locate", "wifi handler code: " + status) ;
            onEngineCode(status);
        }
    }

    // 定位库的非正状态码交给 LocationManagement 的回调
    private void onEngineCode(int status) {
        // Fetched lazily from the singleton, since release resets the field to null. In
        // LocationManagementCallback, onDataLoadResult passes the code to the location handler's
        // onWifiCode.
        if (locationManagement == null) {
            locationManagement = LocationManagement.getInstance(context);
        }
        locationManagement.mLocationCallback.onDataLoadResult(status);
    }

    /**
     * In degrees. setLocationRange replaces it, and it is sent to the library at each locating
     * start.
     */
    private float locationRange = 0.00001F;

    private native void nativeDeInit();

    /**
     * On reloads its result goes to onDataLoadResult, where 0 and negative values are reported.
     */
    private native int nativeInit(String dbPath);

    private native int nativeCalcWifiLocationStatus(String scanInfo, int count);

    private native String nativeGetWifiLocationString();

    /**
     * Receives the ScanBeaconInfo list built in calcBeaconLocation.
     */
    private native int nativeCalcBeaconLocationStatus(ArrayList scanInfo);

    private native void nativeSetEnableSpecialBeacon(boolean enabled);

    private native String nativeGetBLELocationString();

    private native void nativeCleanLocateData();

    private native void nativeSetMapLocationRange(float locationRange);

    private native void nativeDoSomethingforWifi();

    private native int nativeGetLocationFileVersion();
}
