package com.draledex.module_features_base.helpers;

import java.io.File;

public class FileHelper {

    private FileHelper() {
    }

    /**
     * The text after the last dot of the file's name, without the dot: "a b.pdf" gives "pdf".
     * A name without a dot gives "".
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
