package com.ixvirix.android.rest.pojo.response.common.get_earnings_pojo;

/**
 * The purchased item of an earnings record.
 */
public class Item {
    private String name;

    public String getName() {
        return name;
    }
}
