/*
 * Event object that carries a single questions string, set once in its constructor.
 */
package com.ixvirix.android.bus;

public class QuestionEvent {

    private final String questions;

    public QuestionEvent(String questions) {

        this.questions = questions;
    }

    public String getQuestions() {
        return questions;
    }
}
