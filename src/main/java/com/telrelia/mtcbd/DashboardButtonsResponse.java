/*
 * Gson model for the dashboard-buttons reply: a status string and a list of buttons, each with an
 * id, display name, target URL, logo reference and sort order. Gson fills the private fields by
 * their SerializedName keys, and there are no setters. A key absent from the JSON leaves its field
 * null or 0.
 */
package com.telrelia.mtcbd;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DashboardButtonsResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("data")
    private List<DashboardButton> data;

    public String getStatus() {
        return status;
    }

    public List<DashboardButton> getData() {
        return data;
    }

    /**
     * Gson maps one entry of the data array onto this nested class; the list keeps the JSON order,
     * and buttonOrder is not applied here.
     */
    public static class DashboardButton {
        @SerializedName("id")
        private int id;

        @SerializedName("button_name")
        private String buttonName;

        @SerializedName("button_url")
        private String buttonUrl;

        @SerializedName("button_logo")
        private String buttonLogo;

        @SerializedName("button_order")
        private int buttonOrder;

        public int getId() {
            return id;
        }

        public String getButtonName() {
            return buttonName;
        }

        public String getButtonUrl() {
            return buttonUrl;
        }

        public String getButtonLogo() {
            return buttonLogo;
        }

        public int getButtonOrder() {
            return buttonOrder;
        }
    }
}
