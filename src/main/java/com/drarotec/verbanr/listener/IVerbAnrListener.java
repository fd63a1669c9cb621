/*
 * Callback for the outcome: failure gets an error bean, success a read time and file.
 */
package com.drarotec.verbanr.listener;

import com.drarotec.verbanr.bean.VerbAnrErrorBean;

import java.io.File;

public interface IVerbAnrListener {

    void onVerbFailed(VerbAnrErrorBean errorBean);

    void onVerbSuccess(long stackReadTime, File destFile);
}
