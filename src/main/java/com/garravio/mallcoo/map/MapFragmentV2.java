/*
 * Same text map as MapFragment, but it reads mid, fid, sid and mType from its arguments bundle
 * when created.
 */
package com.garravio.mallcoo.map;

import android.os.Bundle;

/**
 * 新地图: 参数由 MapActivity 放在 arguments 里
 */
public class MapFragmentV2 extends MapFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		mid = bundle.getString("mid");
		fid = bundle.getString("fid");
		sid = bundle.getInt("sid");
		mType = bundle.getInt("mType");
	}
}
