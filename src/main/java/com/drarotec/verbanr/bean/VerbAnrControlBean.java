/*
 * Holds the settings for ANR stack collection: the app context, stack cache directory, enable
 * flags, stack validity time and result listener. The constructor is private, so the nested
 * Builder is the only way to create one. Callers chain its setters and then call build(), which
 * copies each builder field into a new bean. The builder's enableCollectStack flag becomes
 * enableDumpStack on the bean.
 */
package com.drarotec.verbanr.bean;

import android.app.Activity;
import android.content.Context;

import com.drarotec.verbanr.VerbAnrCacheUtil;
import com.drarotec.verbanr.listener.IVerbAnrListener;

public class VerbAnrControlBean {

    public Context context;

    public String stackCacheDir;

    public boolean enableVerb;

    public boolean enableDumpStack;

    public long stackValidTime;

    public IVerbAnrListener verbAnrListener;

    /**
     * Private so that instances come only from Builder.build(). The fields stay public, though,
     * and can still be reassigned afterwards.
     */
    private VerbAnrControlBean() {

    }

    public Context getContext() {
        return context;
    }

    public String getStackCacheDir() {
        return stackCacheDir;
    }

    public boolean isEnableDumpStack() {
        return enableDumpStack;
    }

    public IVerbAnrListener getVerbAnrListener() {
        return verbAnrListener;
    }

    public boolean isEnableVerb() {
        return enableVerb;
    }

    public long getStackValidTime() {
        return stackValidTime;
    }

    public static class Builder {

        public final Context context;

        public String stackCacheDir;

        public boolean enableVerb;

        public boolean enableCollectStack;

        /**
         * Default is seven days in milliseconds.
         */
        public long stackValidTime = VerbAnrCacheUtil.VALID_TIME_MS;

        public IVerbAnrListener verbAnrListener;

        public Builder(Context context) {
            // An Activity is swapped for its application context so the bean does not keep that
            // Activity reachable. Any other context, including null, is stored unchanged, because
            // null is never an instance of Activity.
            if (context instanceof Activity) {
                this.context = context.getApplicationContext();
            } else {
                this.context = context;
            }
        }

        /**
         * Each setter returns this so that calls can be chained before build().
         */
        public Builder setStackCacheDir(String stackCacheDir) {
            this.stackCacheDir = stackCacheDir;
            return this;
        }

        public Builder setEnableVerb(boolean enableVerb) {
            this.enableVerb = enableVerb;
            return this;
        }

        public Builder setEnableCollectStack(boolean enableCollectStack) {
            this.enableCollectStack = enableCollectStack;
            return this;
        }

        public Builder setVerbAnrListener(IVerbAnrListener verbAnrListener) {
            this.verbAnrListener = verbAnrListener;
            return this;
        }

        public Builder setStackValidTime(long stackValidTime) {
            this.stackValidTime = stackValidTime;
            return this;
        }

        /**
         * Each call makes a fresh bean from the builder's current values. Setter calls made after
         * build() do not affect beans already built, but the same listener object is shared by
         * reference.
         */
        public VerbAnrControlBean build() {
            VerbAnrControlBean verbAnrControlBean = new VerbAnrControlBean();
            verbAnrControlBean.context = context;
            verbAnrControlBean.stackCacheDir = stackCacheDir;
            verbAnrControlBean.enableVerb = enableVerb;
            // The field name changes here, so a lookup for enableCollectStack on the bean finds
            // nothing.
            verbAnrControlBean.enableDumpStack = enableCollectStack;
            verbAnrControlBean.verbAnrListener = verbAnrListener;
            verbAnrControlBean.stackValidTime = stackValidTime;
            return verbAnrControlBean;
        }
    }
}
