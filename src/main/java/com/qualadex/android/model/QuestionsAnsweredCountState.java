/*
 * An immutable holder of one questions-answered count, set in the constructor.
 */
package com.qualadex.android.model;

public class QuestionsAnsweredCountState {

    private final int count;

    public QuestionsAnsweredCountState(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
