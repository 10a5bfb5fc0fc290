package com.ixvirix.android.rest.pojo.response.user;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of psychics with the server's total.
 */
public class ListFullUser {
    @SerializedName("data")
    private List<FullUser> listFullUser;
    private Pagination pagination;

    public List<FullUser> getListFullUser() {
        return listFullUser;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public static class Pagination {
        private int total;

        public int getTotal() {
            return total;
        }
    }
}
