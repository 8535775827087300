/*
 * Picks the form key for four goods pages and adds the _v1 suffix when the latestversion system
 * parameter marks the latest version.
 */
package kd.scm.mal.domain.service.impl;

import kd.scm.mal.domain.service.MalVersionSwitchService;
import kd.scm.malcore.util.MalSysParamUtil;

/**
 * 最新版（系统参数 latestversion）用 _v1 界面，否则用旧界面
 */
public class MalVersionSwitchServiceImpl implements MalVersionSwitchService {
    private static final String V1 = "_v1";

    @Override
    public String getMalNewSearchKey() {
        return versionKey("mal_newsearch");
    }

    @Override
    public String getMalPickGoodsKey() {
        return versionKey("mal_pickgoods");
    }

    @Override
    public String getMalAddCompareGoodsKey() {
        return versionKey("mal_addcomparegoods");
    }

    @Override
    public String getMalRecommendedGoodsKey() {
        return versionKey("mal_recommendgoods");
    }

    /**
     * Reads the parameter on every call. A value of "1" or "true" (in any case) selects _v1, so
     * "mal_pickgoods" becomes "mal_pickgoods_v1"; null or any other value keeps the plain key.
     */
    private static String versionKey(String key) {
        Object latest = MalSysParamUtil.getParam("latestversion");
        boolean v1 = latest != null && ("1".equals(latest.toString()) || "true".equalsIgnoreCase(latest.toString()));
        return v1 ? key + V1 : key;
    }
}
