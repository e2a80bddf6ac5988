/*
 * Turns incoming location messages, on the looper it is given, into in-place updates of one shared
 * currentLocation, and pings a main-looper LocationMessageHandler so the UI redraws. handleMessage
 * drops every message unless LocateFlags.isLocating is set, lazily fetches LocationManagement, and
 * routes message codes to dispatchLocate (API codes 13 to 16), updateOrientation, applyLocation or
 * a timed walk step. Location strings have the form "mapId,x,y" and always go through
 * parseLocation. For string-based fixes, listeners get the raw fix first; the stored fix is the
 * parse of the string returned by nativeUpdateLocationDataByWifi. release must be called to
 * unregister the screen receiver and drop queued redraws.
 */
package com.melvilia.location;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

class LocationHandler extends Handler
{
	private Context context = null;
	LocationManagement locationManagement = null;
	private Handler uiHandler = null;
	private ScreenStateReceiver screenReceiver = null;
	private int orientation = -1;	
	/**
	 * Updated field by field rather than replaced, so any code holding this reference sees each
	 * new fix.
	 */
	Location currentLocation = new Location("a", 0.0, 0.0);
	/**
	 * Its stepX, stepY, stepCount and stepsDone drive the self-rescheduling 1201 walk step in
	 * handleMessage.
	 */
	private LocationState walkSimulator = new LocationState(this);
	boolean enabled = true;
	boolean located = false;
	/**
	 * Set only when an API 15 fix is stored, and read only by API 13, which is dropped within 2500
	 * ms of it.
	 */
	private long lastWifiLocateTime = 0;
	/**
	 * Cleared on release and when the Wi-Fi code -21 arrives.
	 */
	private List pendingLocations = new ArrayList<Location>();

	/**
	 * Registers for screen on and off broadcasts at once, so release must run before the context
	 * is dropped. The UI handler is bound to the main looper whatever looper this handler runs on.
	 */
	public LocationHandler(Looper looper, Context context)
	{
		super(looper);
		this.context = context;
		screenReceiver = new ScreenStateReceiver(this);	
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		this.context.registerReceiver(screenReceiver, filter);		
		uiHandler = new LocationMessageHandler(this, this.context.getMainLooper());
	}

	/**
	 * 解析定位点的字符串
	 */
	private Location parseLocation(String locateStr) {
		Location l = null;
		if (locateStr != null && locateStr.length() > 0) {
			String[] arrData = locateStr.split(","); 								
			if (arrData.length != 3) {
				System.out.println("location data erro locateStr = " + locateStr);
			} else {
				l = new Location(arrData[0],
						GeoUtils.parseCoordinate(arrData[1]),
						GeoUtils.parseCoordinate(arrData[2]));

				if (Double.isNaN(l.x) || Double.isNaN(l.y)) {
					l = null;
				}
			}


		}

		return l;
	}

	/**
	 * APIs 13, 15 and 16 parse locateStr, tell listeners the raw fix, then keep the parse of the
	 * native Wi-Fi update result; 16 differs only by passing overWrite true. API 14 uses steps[0]
	 * as step size and steps[1] as direction, and runs only while isMapLoading is set. A null
	 * parse at any point leaves all state untouched.
	 */
	private void dispatchLocate(int locateApi, String locateStr, double[] steps) {
		Location l = null;
		switch (locateApi) {
			case 13:
				// 防止过于频繁的定位事件
				if (System.currentTimeMillis() - lastWifiLocateTime < 2500) {
					return;
				}

				l = parseLocation(locateStr);
				if (l == null) {
					break;
				}
				notifyLocationListeners(l);
				l = parseLocation(nativeUpdateLocationDataByWifi(l.map_id, l.x, l.y, false));
				break;
			case 14:
				if (LocateFlags.isMapLoading && steps != null) {
					l = parseLocation(nativeUpdateLocationDataBySensor(steps[0], steps[1]));
				}

				break;
			case 15:
				l = parseLocation(locateStr);
				if (l == null) {
					break;
				}
				notifyLocationListeners(l);
				l = parseLocation(nativeUpdateLocationDataByWifi(l.map_id, l.x, l.y, false));
				break;
			case 16:
				l = parseLocation(locateStr);
				if (l == null) {
					break;
				}
				notifyLocationListeners(l);
				l = parseLocation(nativeUpdateLocationDataByWifi(l.map_id, l.x, l.y, true));
				break;
			default:
		}			
		
		// Both branches store the fix and post redraw 1102. The first also sets isMapLoading,
		// which is what later lets API 14 sensor steps and orientation redraws through.
		if (l != null) {
			if (15 == locateApi) {
				lastWifiLocateTime = System.currentTimeMillis();
			}

			if (!LocateFlags.isMapLoading) {				
				currentLocation.map_id = l.map_id;
				currentLocation.x = l.x;
				currentLocation.y = l.y;
				located = true;
				uiHandler.sendEmptyMessage(1102);
				LocateFlags.isMapLoading = true;
			} else {
				currentLocation.map_id = l.map_id;
				currentLocation.x = l.x;
				currentLocation.y = l.y;
				located = true;
				uiHandler.sendEmptyMessage(1102);
			}
		}
	}

	/**
	 * Listeners get the unrefined parsed fix through onBLELocationPrint, in list order, before the
	 * native update runs.
	 */
	private void notifyLocationListeners(Location l) {
		// 通知定位事件
		ArrayList listeners = locationManagement.getLocationListenerList();
		int i = 0;
		while (i < listeners.size()) {
			QKLocationListener ll = (QKLocationListener)listeners.get(i);
			ll.onBLELocationPrint(l);
			i++;
		}		
	}

	/**
	 * Unlike notifyBackCode, this does not fetch LocationManagement itself, so locationManagement
	 * must already be set.
	 */
	final void notifyOrientationChanged() {
		ArrayList listeners = locationManagement.getLocationListenerList();
		int i = 0;
		while (i < listeners.size()) {
			QKLocationListener ll = (QKLocationListener)listeners.get(i);
			ll.onOrientationChanged(orientation);
			i++;
		}
	}

	/**
	 * Does nothing unless locating. Codes -21, -5, -4, -2, -1 and 0 go to every listener, -15 and
	 * -13 show a toast, and all other codes are dropped.
	 */
	void notifyBackCode(int backCode) {
		if (locationManagement == null) {
			locationManagement = LocationManagement.getInstance(context);
		}

		if (LocateFlags.isLocating) {
            switch (backCode) {
                case -21:
                case -5:
                case -4:
                case -2:
                case -1:
                case 0:
                    if (locationManagement != null) {
                        ArrayList listeners = locationManagement.getLocationListenerList();
                        for (int i = 0; i < listeners.size(); i++){
                            QKLocationListener listener = (QKLocationListener) listeners.get(i);
                            listener.onBackCodeNoticed(backCode);
                        }
                    }
                    break;
                case -15:
                    Toast.makeText(context, "无法精准获取您的位置，定位信息可能有误", Toast.LENGTH_SHORT).show();
                    break;
                case -13:
                    Toast.makeText(context, "请更换有效key", Toast.LENGTH_SHORT).show();
                    break;
            }
		}
	}
	
	/**
	 * Stores the fix directly, with no native update and no listener callbacks, and posts 1104
	 * rather than 1102.
	 */
	private void applyLocation(String locateStr) {
		Location l = parseLocation(locateStr);
		
		if (l != null) {
			currentLocation.map_id = l.map_id;
			currentLocation.x = l.x;
			currentLocation.y = l.y;
			located = true;
			uiHandler.sendEmptyMessage(1104);
		}
	}

	/**
	 * The -1 start value forces the first reading through. Redraw 1101 is posted with a 50 ms
	 * delay only while the map is loading and none is already queued, so a burst of changes
	 * collapses into one redraw.
	 */
	private void updateOrientation() {
		int newOrientation = locationManagement.getWalkModeOrientation();
		if (orientation == -1 || orientation != newOrientation) {
			orientation = newOrientation;
			currentLocation.orientation = newOrientation;
			if (LocateFlags.isMapLoading && !this.uiHandler.hasMessages(1101))
				this.uiHandler.sendEmptyMessageDelayed(1101, 50);
		}
	}

	/**
	 * Its result is passed to parseLocation, so anything other than three valid comma-separated
	 * fields counts as no fix.
	 */
	private native String nativeUpdateLocationDataBySensor(double stepSize, double direction);

	private native String nativeUpdateLocationDataByWifi(String mapId, double realX, double realY, boolean overWrite);

	/**
	 * Undoes the constructor's receiver registration and removes queued 1101 and 1102 redraws.
	 * Afterwards onWifiCode does nothing, because uiHandler is null.
	 */
	void release() {
		this.context.unregisterReceiver(screenReceiver);
		this.uiHandler.removeMessages(1102);
		this.uiHandler.removeMessages(1101);
		pendingLocations.clear();
		uiHandler = null;
		locationManagement = null;
		context = null;
	}

	/**
	 * Every code reaches the UI as message 1103 with the code in arg1. Code -21 also resets
	 * isMapLoading, so the next stored fix takes the first branch in dispatchLocate again.
	 */
	void onWifiCode(int code) {
		Log.i("QK_Locate", "2 wifi handler code: " + code);
		if (uiHandler != null) {
			if (code == -21) {
				pendingLocations.clear();
				LocateFlags.isMapLoading = false;
			}

			Message m = this.uiHandler.obtainMessage(1103, code, 0);
			m.sendToTarget();
		}
	}

	public void handleMessage(Message msg)
	{	
		// Checked before anything else, so queued messages, walk steps included, are discarded
		// once locating stops.
		if (!LocateFlags.isLocating)
			return;

		if (locationManagement == null) {
			locationManagement = LocationManagement.getInstance(context);
		}
		
		switch (msg.what) {
			// Message to API mapping: 1001 to 13, 1003 to 14 (obj is a double[] of steps), 1105 to
			// 15, 1106 to 16.
			case 1001:
				this.dispatchLocate(13, (String)msg.obj, null);
				break;
			case 1002:
				this.updateOrientation();
				break;
			case 1003:
				this.dispatchLocate(14, null, (double[])msg.obj);
				break;
			case 1105:
				this.dispatchLocate(15, (String)msg.obj, null);
				break;
			case 1106:
				this.dispatchLocate(16, (String)msg.obj, null);
				break;
			// Each step adds stepX and stepY, posts a redraw and requeues itself 80 ms later until
			// stepsDone reaches stepCount; with stepCount 5 the point moves five times, 80 ms
			// apart.
			case 1201:
				int stepDelayMs = 80;
				if (this.walkSimulator.stepsDone < this.walkSimulator.stepCount) {					
					currentLocation.x += this.walkSimulator.stepX;
					currentLocation.y += this.walkSimulator.stepY;
					this.walkSimulator.stepsDone++;
					this.uiHandler.sendEmptyMessage(1102);
					this.sendEmptyMessageDelayed(1201, stepDelayMs);
				}								
				break;
			case 1202:
				String locateStr = (String)msg.obj;
				this.applyLocation(locateStr);
				break;
			default:
				break;
		}
	}
}
