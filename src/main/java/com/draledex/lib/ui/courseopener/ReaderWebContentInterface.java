package com.draledex.lib.ui.courseopener;

/**
 * Implemented by the Activity that hosts the forum list and the reader's page.
 */
public interface ReaderWebContentInterface {

    String getCurrentPageUrl();

    void setNumberQuestions(int numberQuestions);
}
