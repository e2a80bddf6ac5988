package com.garravio.mallcoo.base;

import android.support.v4.app.FragmentActivity;

/**
 * 所有 Fragment 容器 Activity 的基类
 */
public class BaseFragmentActivity extends FragmentActivity {
}
