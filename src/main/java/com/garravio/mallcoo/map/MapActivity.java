/*
 * Hosts the mall map in a fragment container, choosing the fragment from intent extras and the
 * app's old-map setting. onCreate reads the extras and, in navigation mode, derives start and stop
 * points and the floor. It then attaches either a MapFragment configured through setters or a
 * MapFragmentV2 configured through a Bundle. The lifecycle callbacks and the back key are
 * forwarded to the fragments. When the mall supports indoor location, Bluetooth is switched on at
 * creation and switched off again at destroy if this activity turned it on.
 */
package com.garravio.mallcoo.map;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.garravio.mallcoo.R;
import com.garravio.mallcoo.base.BaseFragmentActivity;
import com.garravio.mallcoo.config.MallConfig;
import com.garravio.mallcoo.config.ReleaseConfig;
import com.garravio.mallcoo.db.MallConfigDB;
import com.garravio.mallcoo.util.Common;

/**
 * 地图--容器
 */
public class MapActivity extends BaseFragmentActivity {
	private MapFragment mMapFragment;
	private MapFragmentV2 mMapFragmentV2;
	private FragmentTransaction ft;
	private String mid;
	private int sid;
	private MallConfig mMallConfig;
	private String areaType = "-1";
	private String areaVal;
	private String fid = "0";
	private int mType = -1;// 类型
	private String floorname = "";// 楼层
	private String strShopName = "";// 店铺名称
	private boolean mServicePath = false;// 是否导航
	private MapPoint mStartPoint = null;
	private MapPoint mStopPoint = null;
	private int firstChoose = 0;
	private boolean choosePoint = false;
	private boolean isStart = false;
	private boolean isEnd  = false;
	private boolean isOldMap = false;
	private boolean isOpenedBT = false;
	BluetoothAdapter mBlueAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);
		Intent intent = getIntent();
		// The mall config must be loaded before isSupportBeacons, which reads its indoor-location
		// flag.
		mMallConfig = new MallConfigDB(this).getMallConfig();
		isSupportBeacons();
		
		sid = intent.getIntExtra("sid",0);
		fid = intent.getStringExtra("floor");
		mType = intent.getIntExtra("choose_type", -1);
		mServicePath = intent.getBooleanExtra("service_path",false);
		choosePoint = intent.getBooleanExtra("choosePoint", false);
		isStart = intent.getBooleanExtra("isStart", false);
		isEnd = intent.getBooleanExtra("isEnd", false);
		isOldMap = intent.getBooleanExtra("isOldMap", false);
		mid = Common.getMid(this);

		// Defaults to 3 when the caller sends no first_choose extra.
		firstChoose = intent.getIntExtra("first_choose", 3);
		areaType = intent.getStringExtra("areaType");
		areaVal = intent.getStringExtra("areaVal");
		
		Common.println("MapActivity--firstChoose: " + firstChoose);
		
		// In navigation mode fid comes from the start point instead, and the empty-floor default
		// below is not applied.
		if(mServicePath){//连续导航
				String startS = intent.getStringExtra("start_point");
				String endS = intent.getStringExtra("stop_point");
				startForNavigation( startS, endS);   
		}else{
			if(TextUtils.isEmpty(fid)){
				fid = "0";
			}
		}

		
		floorname = intent.getStringExtra("floorname");
		strShopName = intent.getStringExtra("strShopName");
		

		
		// Both fragment fields are filled here, so the lifecycle callbacks below reach both
		// objects whichever one is shown.
		mMapFragment=new MapFragment();
		mMapFragmentV2 = new MapFragmentV2();
		FragmentManager fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		// The app-wide old-map setting is checked before the isOldMap extra; both branches attach
		// the same MapFragment setup.
		if(ReleaseConfig.isOldMap(this)){
			mMapFragment = new MapFragment(mid,sid,fid,mType,true);
			mMapFragment.setFloorName(floorname);
			mMapFragment.setStartType(mType);
			mMapFragment.setFirstChoose(firstChoose);
			
			if(mServicePath){//连续导航
				// Start and stop points exist only in navigation mode, where startForNavigation
				// set them.
				mMapFragment.setNavigationPoint(mStartPoint, mStopPoint);
				mMapFragment.requestPath(mStartPoint, mStopPoint);
			}
			ft.replace(R.id.map_frame, mMapFragment, "map_fragment");
		}else if(isOldMap){
			mMapFragment = new MapFragment(mid,sid,fid,mType,true);
			mMapFragment.setFloorName(floorname);
			mMapFragment.setStartType(mType);
			mMapFragment.setFirstChoose(firstChoose);
			if(mServicePath){//连续导航
				mMapFragment.setNavigationPoint(mStartPoint, mStopPoint);
				mMapFragment.requestPath(mStartPoint, mStopPoint);
			}
			ft.replace(R.id.map_frame, mMapFragment, "map_fragment");
		}else{
				Bundle bundle = new Bundle();
				bundle.putString("mid", mid);
				bundle.putString("fid", fid);
				bundle.putInt("sid", sid);
				bundle.putInt("mType", mType);
				bundle.putBoolean("isShowBack", true);
				bundle.putBoolean("choosePoint", choosePoint);
				bundle.putBoolean("isEnd", isEnd);
				bundle.putBoolean("isStart", isStart);
				bundle.putString("areaType",areaType);
				bundle.putString("areaVal",areaVal);
				mMapFragmentV2.setArguments(bundle);
				ft.replace(R.id.map_frame, mMapFragmentV2, "map_fragment");
		}
		// Commits even if the activity state has already been saved, where commit() would throw.
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * Parses both points from their extra strings, opens the map on the start point's floor and
	 * forces type 4.
	 */
	private void startForNavigation(String startS,String endS){
		
		mStartPoint = new MapPoint(startS);
		mStopPoint = new MapPoint(endS);
		
		fid = mStartPoint.getFid();	
		mType = 4 ;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes to whichever fragment onCreate attached, using the same checks in the same
			// order; the fragment's return value decides whether the key is consumed.
			return ReleaseConfig.isOldMap(this) ? mMapFragment.onBackDown() :  (isOldMap ? mMapFragment.onBackDown() : mMapFragmentV2.onBackDown()) ;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Common.println("onResume");
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		Common.println("onRestart");
		if(mMapFragment != null){
			mMapFragment.restart();
		}
		if(mMapFragmentV2 != null){
			mMapFragmentV2.restart();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		Common.println("调用Activity的pause方法");
		if(mMapFragment != null){
			mMapFragment.pause();
		}
		if(mMapFragmentV2 != null){
			mMapFragmentV2.pause();
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeBluetooth();
		Common.println("调用Activity的销毁方法");
		if(mMapFragment != null){
			mMapFragment.destroy();
		}
		if(mMapFragmentV2 != null){
			mMapFragmentV2.destroy();
		}
		
	}
	
	private void isSupportBeacons() {
		// Beacon scanning relies on Bluetooth LE, available from API 18 (Jelly Bean MR2).
		boolean versionFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
		if (isIndoorLocationSupported() && versionFlag) {
			mBlueAdapter = BluetoothAdapter.getDefaultAdapter();
			if (!mBlueAdapter.isEnabled()) {
				// Records that the adapter was enabled here, so closeBluetooth turns it off only
				// in that case and leaves an adapter the user enabled on.
				isOpenedBT = true;
				mBlueAdapter.enable();
			}
		}
	}
	
    private boolean isIndoorLocationSupported() {
		return mMallConfig.getIndoorLocation();
	}
    
    private void closeBluetooth(){
    	if (isOpenedBT) {
    		mBlueAdapter.disable();
		}
    	
    }
}
