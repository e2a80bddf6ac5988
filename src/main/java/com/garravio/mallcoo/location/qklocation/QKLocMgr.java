/*
 * Fans indoor position fixes out to two groups of listeners, single-shot and navigation.
 * initService builds one QKLocationProxy and loads the location database for MAP_ID. Each start
 * call adds a listener, and the first start of its kind calls location() on a new thread. The
 * proxy callback posts each fix to a handler on the main looper. That handler reads the floor from
 * the fix's map id, projects longitude/latitude to map x/y with lonLat2Xy, and passes one LocInfo
 * to every listener in both lists. Stopping removes a listener, and the proxy stops once both
 * lists are empty.
 */
package com.garravio.mallcoo.location.qklocation;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garravio.mallcoo.location.bean.LocInfo;
import com.garravio.mallcoo.location.interfaces.OnDataChangeListener;
import com.garravio.mallcoo.location.util.LocationConfig;
import com.garravio.mallcoo.location.util.LocationEnum;
import com.garravio.mallcoo.util.Common;
import com.wifipix.loc.interfaces.OnLocationChangedListener;
import com.wifipix.loc.location.LocationService;

import java.util.ArrayList;
import java.util.List;

public class QKLocMgr {
	private static final String TAG = QKLocMgr.class.getSimpleName();
	private static QKLocMgr mManager = null;
	private static LocationService mService;
	private static ServiceConnection locConn;
	/**
	 * Message codes for mHandler; only LOCATION is acted on, and every code ends at the
	 * removeMessages call.
	 */
	private static int NAV_START = 0;
	private static int SINGLE_START = 1;
	private static int NAV_STOP = 2;
	private static int SINGLE_STOP = 3;
	 private OnLocationChangedListener changeListener;
	private static int LOCATION = 4;
	private static int MESSAGE = 5;
	// The location library's map id. A fix's map id is this followed by the floor number, for
	// example QK9999881 or QK999988-1.
	private static final String MAP_ID = "QK999988";
	/**
	 * Every fix goes to all entries of both lists, and stop() checks their sizes to decide when
	 * the proxy stops.
	 */
	private List<OnDataChangeListener> singleLocList = null;
	private List<OnDataChangeListener> navLocList = null;
	private QKLocationProxy mQKLocationProxy = null;
	private QKLocationProxy.QKShowLocation location = null;
	OnDataChangeListener singlelistener;
	OnDataChangeListener navlistener;
	/**
	 * Set by the first start of each kind and cleared when that kind's list empties, so location()
	 * runs once per run of that kind rather than once per listener.
	 */
	private boolean isNavStart = false;
	private boolean isSingleStart = false;
	private Context context;

    /**
     * Reads the context from LocationConfig once, so LocationConfig must hold a context before the
     * first getInstance call.
     */
    private QKLocMgr()
    {
		singleLocList = new ArrayList<OnDataChangeListener>();
		navLocList = new ArrayList<OnDataChangeListener>();
		context = LocationConfig.getContext();
    }

    public static QKLocMgr getInstance()
    {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two racing threads from both constructing it.
        if(mManager == null)
        {
            synchronized (QKLocMgr.class)
            {
                if(mManager == null)
                {
                    mManager = new QKLocMgr();
                }
            }
        }
        return mManager;
    }
    
    public void initService() {
		Common.println(TAG, "initService");
		// The proxy and its callback are created only on the first call; later calls reuse it but
		// still rerun the two init steps below.
		if (mQKLocationProxy == null) {
			 mQKLocationProxy = 
                         new QKLocationProxy(context,
                 new QKLocationProxy.QKLocationChangedListener() {
					
                     @Override
					public void onLocationChanged(QKLocationProxy.QKShowLocation location) {
                    	 System.out.println("onLocationChanged = "+location.getX()+","+location.getY());
                    	 // The proxy callback may arrive on another thread, so the fix is handed
                    	 // to mHandler, which handles it on the main thread.
                    	 Message msg = mHandler.obtainMessage(LOCATION);
                         msg.obj = location;
                         msg.sendToTarget();
					}
				 });
		}
        
        if (null != mQKLocationProxy)
        {
        	 
        	 mQKLocationProxy.initLocation();
        	 mQKLocationProxy.loadLocateDBUseMapID(MAP_ID);
        }
    }
	
	/**
	 * Does nothing until initService has created the proxy; the start methods call this on a fresh
	 * thread.
	 */
	public void location() {
		Common.println(TAG, "location:" + mQKLocationProxy);  
		if (mQKLocationProxy != null) {
			mQKLocationProxy.startLocation(2);
		}
	}
        
	/**
	 * Projects longitude x and latitude y to spherical Mercator metres, then applies a per-floor
	 * affine transform into map coordinates. Example: longitude 180, latitude 0 gives Mercator
	 * (20037508.34, 0). Floor 3 becomes floor id 2 and uses that case's coefficients, while floors
	 * 0 and -1 both become id -1. A floor id outside -2..4 returns (0, 0).
	 */
	public static double[] lonLat2Xy(double x, double y, int floor){
        double x0 = 0;
        double y0 = 0;
        double[] mo = new double[2];
        x0 = x * 20037508.34 / 180;
        y0 = Math.log(Math.tan((90 + y) * Math.PI / 360)) / (Math.PI / 180);
        y0 = y0 * 20037508.34789 / 180;
        System.out.print("墨卡托(x,y) = (" + x0 + "," + y0 + ") ");
		// non-negative floor numbers are shifted down by one to get the floor id
		int floorID;
		if (floor < 0) {
			floorID = floor;
		} else {
			floorID = floor - 1;
		}
		switch (floorID) {
			case -2:
				mo[0] = 0.836267153600914 * x0 + -0.1763316407490679 * y0 + -9048812.607070172;
				mo[1] = -0.1778106597945077 * x0 + -0.838551130057604 * y0 + 5060944.677786114;
				break;
			case -1:
				mo[0] = 0.842877015463421 * x0 + -0.1797903028470704 * y0 + -9112941.688870927;
				mo[1] = -0.1773141194316553 * x0 + -0.8399185864362485 * y0 + 5060093.858131055;
				break;
			case 0:
				mo[0] = 0.8333309752642813 * x0 + -0.1795281300624746 * y0 + -9003395.3739121;
				mo[1] = -0.1699898154073651 * x0 + -0.8356397484842256 * y0 + 4959967.5849573435;
				break;
			case 1:
				mo[0] = 0.8338194942104173 * x0 + -0.1799857364144319 * y0 + -9007411.99330197;
				mo[1] = -0.1761388706616968 * x0 + -0.8373529278179984 * y0 + 5037281.186764666;
				break;
			case 2:
				mo[0] = 0.8405503941359335 * x0 + -0.1857251335301515 * y0 + -9064774.697599638;
				mo[1] = -0.1794218425523225 * x0 + -0.8464994693251017 * y0 + 5108034.681853463;
				break;
			case 3:
				mo[0] = 0.8424734229634064 * x0 + -0.1916627188651192 * y0 + -9065773.99360418;
				mo[1] = -0.1720273702655923 * x0 + -0.8400340815151229 * y0 + 4999287.928488461;
				break;
			case 4:
				mo[0] = 0.8379889107644142 * x0 + -0.182222790980663 * y0 + -9047665.352326443;
				mo[1] = -0.1754323549616418 * x0 + -0.8381871862995287 * y0 + 5032090.141545481;
				break;
			default:
				mo[0] = 0;
				mo[1] = 0;
				break;
		}
		return mo;
	}
    
	 private Handler mHandler = new Handler(Looper.getMainLooper()) {
	        @Override
	        public void handleMessage(Message msg) {
	    		// Start and stop codes carry no work here; only LOCATION messages build a LocInfo.
	    		if (msg.what == NAV_START || msg.what == SINGLE_START
	    				|| msg.what == NAV_STOP || msg.what == SINGLE_STOP) {
	            }else if (msg.what == LOCATION) {
	            	QKLocationProxy.QKShowLocation qk = (QKLocationProxy.QKShowLocation) msg.obj;
	            	Common.println(TAG, "qk:" + qk);
	                if (null != qk) {
	                	// The toast is shown for every fix before the floor is checked, including
	                	// fixes that are dropped below.
	                	Common.Toast(context,TAG,"定位成功:楼层id："+qk.getMapFloor()+":X" + qk.getX() + ":Y:" + qk.getY());
	                	 Common.println(TAG, "定位成功");
	                	LocInfo location = new LocInfo();
	                	// A fix whose floor is empty or the text null is not passed on.
	                	if ( TextUtils.isEmpty(qk.getMapFloor()) || qk.getMapFloor().equals("null")  ) {
	                		 return;
						}
	                	int qkFloorID = 0;
	                	// The floor number follows the map id: "3" gives fid 2, "-1" gives fid -1.
	                	// A floor that is not a number returns here, like an empty one.
	                	String f = qk.getMapFloor().substring(Math.min(MAP_ID.length(), qk.getMapFloor().length()));
	                	Common.println(TAG, "楼层:" + f);
	                	if (!f.matches("-?\\d+")) {
	                		return;
	                	}
	                	 double[] xy = lonLat2Xy(qk.getX(), qk.getY(),Integer.parseInt(f));
	                	 location.setX(xy[0]);
	                	 location.setY(xy[1]);
	                	 // The mall id must be a decimal string, or parseInt throws.
	                	 location.setMallID(Integer.parseInt(LocationConfig.getMid()));
	                	 if (!TextUtils.isEmpty(f)) {
	                		 qkFloorID = Integer.parseInt(f);
	                	 }
	                	 // Same shift as in lonLat2Xy, so fid matches the floor id whose
	                	 // coefficients produced x and y.
	                	 if (Integer.parseInt(f) >= 0) {
							qkFloorID = qkFloorID - 1;
						}
	                	 location.setFid(qkFloorID);
                		 // Single and navigation listeners all receive the same LocInfo object.
                		 for (int i = 0; i < singleLocList.size(); i++) {
    						singleLocList.get(i).onLocationChanged(LocationEnum.LocationStatus.LOCATION_OK,location);
    					}
    					for (int i = 0; i < navLocList.size(); i++) {
    						navLocList.get(i).onLocationChanged(LocationEnum.LocationStatus.LOCATION_OK,location);
    					}
	        		}
	            }else if(msg.what == MESSAGE){
	            	 
	            }
	            // Drops any other queued messages with this code, so fixes that piled up while
	            // this one was handled are discarded rather than replayed.
	            mHandler.removeMessages(msg.what);
	        }
	    };

    
    /**
     * Removes the caller's own listener from the list of that type. The proxy is stopped only when
     * both lists are empty.
     */
    private void stop(int type, OnDataChangeListener listener) {
		// A listener not in the list leaves it unchanged, and the started flag still resets
		// whenever that list is empty.
		if (type == SINGLE_STOP) {
			if (singleLocList != null && singleLocList.size() > 0) {
				singleLocList.remove(listener);
			}
			if (singleLocList.size() == 0) {
				isSingleStart = false;
			}
		} else if (type == NAV_STOP) {
			if (navLocList != null && navLocList.size() > 0) {
				navLocList.remove(listener);
			}
			if (navLocList.size() == 0) {
				isNavStart = false;
			}
		}
		if (singleLocList.size() == 0 && navLocList.size() == 0) {
			if (mQKLocationProxy != null) {
				mQKLocationProxy.stopLocation();
			}
		}
	}
	
    /**
     * Each call adds the listener again even if it is already present, so it needs as many stops
     * as starts to leave the list.
     */
    public void startSingleLocation(OnDataChangeListener listener) {
    	Common.println(TAG, "SINGLE_START");
		this.singlelistener = listener;
		singleLocList.add(listener);
		// Only the first start since the list last emptied calls location(); later starts just
		// join the list and share the same fixes.
		if (!isSingleStart) {
			isSingleStart = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					location();
				}
			}).start();

		}
	}
	
	/**
	 * Keeps its own started flag, so the first navigation start calls location() again even while
	 * single-shot location is running.
	 */
	public void startNavLocation(OnDataChangeListener listener) {
		navlistener = listener;
		Common.println(TAG, "NAV_START");
		navLocList.add(listener);
		if (!isNavStart) {
			isNavStart = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					location();
				}
			}).start();
		}
	}
	
	public void stopSingleLocation(OnDataChangeListener listener) {
		Common.println(TAG, "SINGLE_STOP");
		stop(SINGLE_STOP, listener);
	}
	
	public void stopNavLocation(OnDataChangeListener listener) {
		Common.println(TAG, "NAV_STOP");
		stop(NAV_STOP, listener);
	}
	
	/**
	 * Deinitialises the proxy but keeps the object, so a later initService reuses it.
	 */
	public void destroyServer() {
		Common.println(TAG, "destroyServer:" + locConn);
		if (mQKLocationProxy != null) {
			mQKLocationProxy.deInitLocation();
		}
	}
}
