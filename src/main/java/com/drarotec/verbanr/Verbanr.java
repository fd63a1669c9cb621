package com.drarotec.verbanr;

import com.drarotec.verbanr.bean.VerbAnrControlBean;
import com.drarotec.verbanr.bean.VerbAnrDataBean;

public class Verbanr {

    /** 初始化Anr Verb Init ANR VERB. */
    public static void init(VerbAnrControlBean bean) {
        // Delegates to the singleton; a null bean or context is logged there, not thrown.
        VerbAnrManager.getInstance().init(bean);
    }

    /** 获取Verb Anr数据. */
    public static VerbAnrDataBean getVerbAnrDataBean() {
        // Null when no stack files exist.
        return VerbAnrManager.getInstance().getDataBean();
    }

    /**
     * 获取Verb ANR版本名.
     * Get verb anr version name.
     */
    public static String getVersionName() {
        return BuildInfo.VERSION_NAME;
    }
}
