package com.melvilia.location;

/**
 * 定位数据加载结果: 1 成功, -1 失败
 */
public interface QKLoadDataListener {
    void onDataLoadCallback(int status);
}
