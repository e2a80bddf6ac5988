/*
 * Runs map and fingerprint update checks as messages on its looper. requestMapUpdate and
 * requestFingerUpdate put a building id and integer version in a Bundle; dispatchMessage routes it
 * to a handler that posts the version, parses the reply, downloads a newer file into the temp
 * directory and copies it to the work directory. Files are named mapCode plus ".7ker" for maps and
 * mapCode plus ".db" for fingerprints, under the app's files directory. The network and file work
 * runs synchronously on the looper's thread, and only a successful fingerprint copy sends a
 * broadcast.
 */
package com.zalrotix.dataUpdate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * 地图数据更新消息Handler，可以选择主线程处理
 */
public class UpdateHandler extends Handler {

    private String tmpDataDir = null;
    private String workDataDir = null;
    private Context context;

    public UpdateHandler(Looper looper, Context context) {
        super(looper);
        this.context = context;

        //文件路径初始化
        String appPath = this.context.getFilesDir().getAbsolutePath();
        tmpDataDir = appPath + DataUpdateConfig.tmpDir;
        workDataDir = appPath + DataUpdateConfig.workDir;

    }

    /**
     * Type 1 selects the map endpoint, 2 the fingerprint endpoint; any other value gives null.
     */
    private String urlForType(int type) {
        String url = null;
        if (type == 1) {
            url = DataUpdateConfig.mapUrl;
        } else if (type == 2) {
            url = DataUpdateConfig.fingerprintUrl;
        }

        return url;
    }
    /**
     * Versions are hundredths: 150 is sent as "1.5". A download happens only if the reply's
     * MapCode matches, ErrCode is 0, its Version is greater, and Url is neither null nor the text
     * "null". For example, local 150 against server 1.6 downloads; server 1.5 does nothing.
     */
    private void handleMapUpdate(Bundle params) {
        String mapCode = params.containsKey("extra_map_building_id") ?
                params.getString("extra_map_building_id") : null;

        // -1 is the absent marker, so a real version of -1 can never be checked.
        int mapVersion = params.getInt("extra_map_version", -1);

        if (mapCode == null || mapVersion == -1)
            return;

        float mapVersionFloat = mapVersion / 100f;
        String url = urlForType(1);

        Map postParams = new HashMap();
        postParams.put("MapCode", mapCode);
        postParams.put("Version", String.valueOf(mapVersionFloat));
        String result = null;
        try {
            result = HttpUtil.post(url, postParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DataUpdateConfig.log("beginCheckMapVersionHttps result: " + result
                + ",params: " + postParams.toString());
        if (null != result) {
            MapInfoParser mParser = new MapInfoParser();
            UpdateInfo mInfo = mParser.parseUpdateInfo(result);
            if (mInfo != null && mInfo.mapCode.equals(mapCode) && mInfo.errCode != 3) {
                // The server version is narrowed to float, so both sides are compared at float
                // precision.
                if (mInfo.errCode == 0 && (float) mInfo.version > mapVersionFloat
                        && mInfo.url != null && !mInfo.url.equals("null")) {
                    String fileName = tmpDataDir + mInfo.mapCode + ".7ker";
                    DataUpdateConfig.log("url back file size = " + mInfo.fileSize);
                    // fileSize must equal the response's Content-Length exactly, or downloadFile
                    // refuses the file.
                    if (HttpUtil.downloadFile(mInfo.url, fileName, mInfo.fileSize)) {

                        //下载成功，copy到work dir

                        String oldPath = tmpDataDir + mInfo.mapCode + ".7ker";
                        String newPath = workDataDir + mInfo.mapCode + ".7ker";
                        FileCopier fCopy = new FileCopier();
                        // The copy result is not checked, and nothing is broadcast for map data.
                        fCopy.copyFile(oldPath, newPath);

                    } else {
                        DataUpdateConfig.log("down load failed...");
                    }
                }
            }
        }
    }

    /**
     * Sends action com.zalrotix.service.fingerUpdate with the MapCode extra; does nothing if
     * context is null.
     */
    private void sendFingerUpdateBroadcast(String mapCode) {
        if (context != null) {
            //发送广播通知，定位要用的金手指文件已经进行了更新
            DataUpdateConfig.log("send finger update bd");
            Intent updateFinger = new Intent("com.zalrotix.service.fingerUpdate");
            updateFinger.putExtra("MapCode", mapCode);
            context.sendBroadcast(updateFinger);
        }

    }

    /**
     * Same flow as handleMapUpdate, but with the fingerprint endpoint, extra_finger_version and
     * ".db" files; it differs by broadcasting only after a successful copy.
     */
    private void handleFingerUpdate(Bundle params) {
        String mapCode = params.containsKey("extra_map_building_id") ?
                params.getString("extra_map_building_id") : null;

        int fingerVersion = params.getInt("extra_finger_version", -1);

        if (mapCode == null || fingerVersion == -1)
            return;

        float fingerVersionFloat = fingerVersion / 100f;
        String url = urlForType(2);


        Map postParamsFinger = new HashMap();
        postParamsFinger.put("MapCode", mapCode);
        postParamsFinger.put("Version", String.valueOf(fingerVersionFloat));

        String result = null;
        try {
            result = HttpUtil.post(url, postParamsFinger);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DataUpdateConfig.log("1 https beginCheckFingerVersion result: " + result);
        if (null != result) {
            MapInfoParser mParser = new MapInfoParser();
            UpdateInfo mInfo = mParser.parseUpdateInfo(result);
            if (mInfo != null && mInfo.mapCode.equals(mapCode) && mInfo.errCode != 3) {
                if (mInfo.errCode == 0 && (float) mInfo.version > fingerVersionFloat
                        && mInfo.url != null && !mInfo.url.equals("null")) {
                    String fileName = tmpDataDir + mInfo.mapCode + ".db";
                    DataUpdateConfig.log("https finger url back file size = " + mInfo.fileSize);
                    if (HttpUtil.downloadFile(mInfo.url, fileName, mInfo.fileSize)) {
                        //下载成功，copy到work dir

                        String oldPath = tmpDataDir + mInfo.mapCode + ".db";
                        String newPath = workDataDir + mInfo.mapCode + ".db";
                        FileCopier fCopy = new FileCopier();
                        //完成后，发送广播通知，定位要用的金手指文件已经进行了更新
                        if (fCopy.copyFile(oldPath, newPath)) {
                            sendFingerUpdateBroadcast(mInfo.mapCode);
                        }

                    }
                }
            }
        }
    }

    /**
     * Returns at once; the check runs when the looper delivers message 10001. mapVersion is in
     * hundredths.
     */
    public void requestMapUpdate(String mapCode, int mapVersion) {

        Message m = obtainMessage(10001);
        Bundle data = m.getData();
        data.putString("extra_map_building_id", mapCode);
        data.putInt("extra_map_version", mapVersion);
        m.sendToTarget();

    }

    /**
     * Returns at once; the check runs when the looper delivers message 10002. fingerVersion is in
     * hundredths.
     */
    public void requestFingerUpdate(String mapCode, int fingerVersion) {

        Message m = obtainMessage(10002);
        Bundle data = m.getData();
        data.putString("extra_map_building_id", mapCode);
        data.putInt("extra_finger_version", fingerVersion);
        m.sendToTarget();

    }

    /**
     * Overriding dispatchMessage rather than handleMessage means Runnables posted to this handler
     * are never run, and only codes 10001 and 10002 do anything.
     */
    @Override
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 10001:
                handleMapUpdate(msg.getData());
                break;
            case 10002:
                handleFingerUpdate(msg.getData());
                break;
            default:
                break;
        }
    }

}
