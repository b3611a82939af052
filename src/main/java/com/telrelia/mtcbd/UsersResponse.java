/*
 * Gson model of a users-list reply: a boolean status, a total count and the list of UserInfo
 * entries, read only through its getters.
 */
package com.telrelia.mtcbd;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UsersResponse {
    @SerializedName("status")
    private boolean status;
    
    @SerializedName("total")
    private int total;
    
    @SerializedName("users")
    private List<UserInfo> users;

    public boolean isStatus() {
        return status;
    }

    public int getTotal() {
        return total;
    }

    public List<UserInfo> getUsers() {
        return users;
    }
}
