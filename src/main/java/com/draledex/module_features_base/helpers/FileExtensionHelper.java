/*
 * Holds the fixed list of file extensions accepted for an attached document.
 */
package com.draledex.module_features_base.helpers;

import java.util.Arrays;
import java.util.List;

public class FileExtensionHelper {

    public static class Companion {

        /**
         * Entries are lowercase with a leading dot, while FileHelper.getFileExtension returns no
         * dot, so a check must add the dot first. Arrays.asList gives a fixed-size list.
         */
        private static final List<String> ACCEPTED_EXTENSION_FILE = Arrays.asList(
                ".pdf", ".doc", ".docx", ".odt", ".rtf", ".txt",
                ".xls", ".xlsx", ".ods", ".csv", ".ppt", ".pptx", ".odp",
                ".png", ".jpg", ".jpeg", ".gif",
                ".mp3", ".wav", ".ogg", ".m4a", ".webm");

        /**
         * The dot-prefixed extensions that an attached document may have.
         */
        public static List<String> getACCEPTED_EXTENSION_FILE() {
            return ACCEPTED_EXTENSION_FILE;
        }
    }
}
