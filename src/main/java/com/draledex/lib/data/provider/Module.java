/*
 * Runs queries on the module table through CourseProvider, either for every module or for one
 * matière's modules.
 */
package com.draledex.lib.data.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class Module {

    public static class Modules {
        public static final Uri CONTENT_URI = CourseProvider.contentUri("module");

        public static Cursor getAllModulesCursor(Context context) {
            // Every module of every matière, sorted by module_order alone.
            return context.getContentResolver().query(CONTENT_URI, null, null, null, "module_order");
        }

        /**
         * _id, module_title and module_code of the matière's modules, in their order.
         */
        public static Cursor getCursorFromParentOrderByOrder(Context context, String matiereDbId) {
            // matiereDbId is matched against matiere_id as a bound argument.
            return CourseProvider.getChildren(context, "module", "matiere_id", matiereDbId);
        }
    }
}
