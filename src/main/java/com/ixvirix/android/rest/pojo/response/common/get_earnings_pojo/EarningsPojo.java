package com.ixvirix.android.rest.pojo.response.common.get_earnings_pojo;

import java.util.List;

public class EarningsPojo {
    private List<Datum> data;
    private Pagination pagination;

    public List<Datum> getData() {
        return data;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
