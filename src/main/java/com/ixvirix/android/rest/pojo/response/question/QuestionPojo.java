package com.ixvirix.android.rest.pojo.response.question;

import java.util.List;

/**
 * A page of question categories, or of the questions of one category.
 */
public class QuestionPojo {
    private List<DataItem> data;

    public List<DataItem> getData() {
        return data;
    }
}
