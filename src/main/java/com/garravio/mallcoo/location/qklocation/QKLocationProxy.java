/*
 * Wraps the location library's LocationManagement singleton for the app. One listener turns each
 * library Location into a QKShowLocation for the app callback, and load results and back codes are
 * only logged. Call initLocation first, since every other method uses the instance it fetches,
 * then loadLocateDBUseMapID and startLocation, and finish with stopLocation and deInitLocation.
 * After deInitLocation the library instance is released, so initLocation must run again before
 * reuse.
 */
package com.garravio.mallcoo.location.qklocation;

import android.content.Context;

import com.garravio.mallcoo.util.Common;
import com.melvilia.location.Location;
import com.melvilia.location.LocationManagement;
import com.melvilia.location.QKLoadDataListener;
import com.melvilia.location.QKLocationListener;

/**
 * App 与定位库 (com.melvilia.location) 之间的桥
 */
public class QKLocationProxy {
	private static final String TAG = QKLocationProxy.class.getSimpleName();

	public interface QKLocationChangedListener {
		void onLocationChanged(QKShowLocation location);
	}

	/**
	 * 定位结果: 经度, 纬度, 地图编号 (后接楼层号)
	 */
	public static class QKShowLocation {
		private double x;
		private double y;
		private String mapFloor;

		QKShowLocation(double x, double y, String mapFloor) {
			this.x = x;
			this.y = y;
			this.mapFloor = mapFloor;
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}

		public String getMapFloor() {
			return mapFloor;
		}
	}

	private Context context;
	private QKLocationChangedListener listener;
	private LocationManagement locationManagement = null;

	private QKLocationListener locationListener = new QKLocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// map_id passes through unchanged as the map and floor string, and the coordinates are
			// not converted here.
			listener.onLocationChanged(new QKShowLocation(location.x, location.y, location.map_id));
		}

		@Override
		public void onBLELocationPrint(Location location) {
		}

		@Override
		public void onOrientationChanged(int orientation) {
		}

		@Override
		public void onBackCodeNoticed(int backCode) {
			Common.println(TAG, "back code: " + backCode);
		}
	};

	private QKLoadDataListener loadDataListener = new QKLoadDataListener() {
		@Override
		public void onDataLoadCallback(int status) {
			Common.println(TAG, "data load: " + status);
		}
	};

	public QKLocationProxy(Context context, QKLocationChangedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void initLocation() {
		// getInstance creates the library on first use. addLocationListener ignores a listener
		// that is already registered, so calling this twice adds it only once.
		locationManagement = LocationManagement.getInstance(context);
		locationManagement.addLocationListener(locationListener);
	}

	public void loadLocateDBUseMapID(String mapId) {
		locationManagement.loadLocationFileUseMapID(mapId, loadDataListener);
	}

	public void startLocation(int mode) {
		locationManagement.requestLocationLooper(mode);
	}

	public void stopLocation() {
		locationManagement.stopLocation();
	}

	public void deInitLocation() {
		locationManagement.release();
	}
}
