/*
 * Shows the map parameters and the latest location as text instead of drawing a map. The
 * constructor or setters fill in mall, floor and mode, and onCreateView renders them through
 * describe(). onActivityCreated stores the context and mall id in LocationConfig, starts the
 * location service and subscribes this fragment. Location updates rewrite the text, pause and
 * destroy unsubscribe, and restart subscribes again, with isLocating keeping start and stop
 * paired.
 */
package com.garravio.mallcoo.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garravio.mallcoo.location.bean.LocInfo;
import com.garravio.mallcoo.location.interfaces.OnDataChangeListener;
import com.garravio.mallcoo.location.qklocation.QKLocMgr;
import com.garravio.mallcoo.location.util.LocationConfig;
import com.garravio.mallcoo.location.util.LocationEnum;
import com.garravio.mallcoo.util.Common;

/**
 * 旧地图. 不画地图: 显示给它的商场, 楼层, 模式, 导航的起终点, 以及用户的位置
 */
public class MapFragment extends Fragment implements OnDataChangeListener {
	protected String mid;
	protected int sid;
	protected String fid;
	/**
	 * Stays -1 until set; mode 4 selects navigation location and any other value selects single
	 * location.
	 */
	protected int mType = -1;
	protected String floorName;
	private int firstChoose;
	private MapPoint startPoint;
	private MapPoint stopPoint;
	private TextView mapView;
	private boolean isLocating = false;// 是否由本 Fragment 启动了定位

	public MapFragment() {
	}

	public MapFragment(String mid, int sid, String fid, int mType, boolean isShowBack) {
		this.mid = mid;
		this.sid = sid;
		this.fid = fid;
		this.mType = mType;
	}

	public void setFloorName(String floorName) {
		this.floorName = floorName;
	}

	public void setStartType(int mType) {
		this.mType = mType;
	}

	public void setFirstChoose(int firstChoose) {
		this.firstChoose = firstChoose;
	}

	public void setNavigationPoint(MapPoint startPoint, MapPoint stopPoint) {
		this.startPoint = startPoint;
		this.stopPoint = stopPoint;
	}

	/**
	 * 没有路径计算: 记下路线的两端
	 */
	public void requestPath(MapPoint startPoint, MapPoint stopPoint) {
		setNavigationPoint(startPoint, stopPoint);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new TextView(getActivity());
		// describe() runs here with the values set before the view exists, so setters called later
		// show only after the next location update.
		mapView.setText(describe());
		return mapView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LocationConfig.setContext(getActivity().getApplicationContext());
		LocationConfig.setMid(Common.getMid(getActivity()));
		QKLocMgr.getInstance().initService();
		startLocation();
	}

	protected String describe() {
		// Example: mid 118, fid 0, no floor name and mode 2 give "mall 118 floor 0 mode 2".
		String text = "mall " + mid + " floor " + fid + (floorName == null ? "" : " " + floorName) + " mode " + mType;
		if (startPoint != null) {
			text += "\nroute " + startPoint + " -> " + stopPoint;
		}
		return text;
	}

	@Override
	public void onLocationChanged(LocationEnum.LocationStatus status, LocInfo locInfo) {
		if (mapView != null) {
			mapView.setText(describe() + "\nlocation fid " + locInfo.getFid() + " x " + locInfo.getX() + " y " + locInfo.getY());
		}
	}

	private void startLocation() {
		QKLocMgr qkLocMgr = QKLocMgr.getInstance();
		// The stop path checks the same mode, so mType must not change between start and stop, or
		// the wrong subscription is removed.
		if (mType == 4) {
			qkLocMgr.startNavLocation(this);
		} else {
			qkLocMgr.startSingleLocation(this);
		}
		isLocating = true;
	}

	private void stopLocation() {
		if (isLocating) {
			isLocating = false;
			if (mType == 4) {
				QKLocMgr.getInstance().stopNavLocation(this);
			} else {
				QKLocMgr.getInstance().stopSingleLocation(this);
			}
		}
	}

	public boolean onBackDown() {
		getActivity().finish();
		return true;
	}

	public void restart() {
		// Starts only once the view exists and no subscription is active, so repeated calls never
		// subscribe twice.
		if (mapView != null && !isLocating) {
			startLocation();
		}
	}

	public void pause() {
		stopLocation();
	}

	public void destroy() {
		stopLocation();
	}
}
