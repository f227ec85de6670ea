package com.draledex.lib.data.forum;

import java.io.Serializable;

/**
 * A forum question as the server sends it; Gson fills the fields by their names. Dates are in
 * the ISO form of UtilDate.
 */
public class QuestionDetailed implements Serializable {
    public Integer Id;
    public String Title;
    public String Body;
    /**
     * Separated by ";".
     */
    public String Tags;
    public String CreationDate;
    public String UpdateDate;
    public int Score;
    public int ViewCount;
    public int AnswersCount;
    public Boolean IsCertified;
    public Boolean IsFavorited;
    public Integer AcceptedAnswerId;
    public boolean mIsHandled;
    public Category category;
    public OwnerUser OwnerUser;

    public static class Category implements Serializable {
        public int id;
        public String code;
    }

    public static class OwnerUser implements Serializable {
        public String pseudo;
        public boolean isInterne;
    }
}
