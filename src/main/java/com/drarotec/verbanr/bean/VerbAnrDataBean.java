/*
 * Pairs a trace directory path with a list of files, and toString shows both. The list reference
 * is kept as passed, so later changes the caller makes to the list show through getFiles().
 */
package com.drarotec.verbanr.bean;

import java.io.File;
import java.util.List;

public class VerbAnrDataBean {

    public String traceDir;

    public List<File> files;

    public VerbAnrDataBean(String traceDir, List<File> files) {
        this.traceDir = traceDir;
        this.files = files;
    }

    public List<File> getFiles() {
        return files;
    }

    public String getTraceDir() {
        return traceDir;
    }

    @Override
    public String toString() {
        return "VerbAnrDataBean{" +
                "traceDir='" + traceDir + '\'' +
                ", files=" + files +
                '}';
    }
}
