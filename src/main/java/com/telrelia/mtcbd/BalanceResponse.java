/*
 * Gson model for the balance reply: a boolean status and a numeric balance, read through getters.
 */
package com.telrelia.mtcbd;

import com.google.gson.annotations.SerializedName;

public class BalanceResponse {
    @SerializedName("status")
    private boolean status;

    @SerializedName("balance")
    private double balance;

    public boolean isStatus() {
        return status;
    }

    public double getBalance() {
        return balance;
    }
}
