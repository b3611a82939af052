package com.telrelia.mtcbd;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
    @SerializedName("currency_icon")
    private String currencyIcon;

    public String getCurrencyIcon() {
        return currencyIcon;
    }
}
