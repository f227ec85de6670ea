package com.draledex.lib.data.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class Matiere {

    public static class Matieres {
        public static final Uri CONTENT_URI = CourseProvider.contentUri("matiere");

        /**
         * _id, matiere_title and matiere_code of the parcours' matières, in their order.
         */
        public static Cursor getCursorFromParentOrderByOrder(Context context, String parcoursDbId) {
            return CourseProvider.getChildren(context, "matiere", "parcours_id", parcoursDbId);
        }
    }
}
