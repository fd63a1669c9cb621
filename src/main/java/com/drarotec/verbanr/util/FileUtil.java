package com.drarotec.verbanr.util;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileUtil {

    /**
     * The files in the folder; never null, empty for a null or empty path or a missing folder.
     */
    public static List<File> listFiles(String dirPath) {
        List<File> fileList = new ArrayList<>();
        if (!TextUtils.isEmpty(dirPath)) {
            File[] files = new File(dirPath).listFiles();
            if (files != null) {
                Collections.addAll(fileList, files);
            }
        }
        return fileList;
    }
}
