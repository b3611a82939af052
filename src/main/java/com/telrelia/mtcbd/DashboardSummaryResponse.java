/*
 * Gson model for the admin dashboard summary. Every field is kept as a raw JsonElement, so the
 * server may send a number, a numeric string, a boolean or null. The getters turn each field into
 * an int or a double through asInt and asDouble, falling back to a default instead of throwing.
 * isSuccessful reads status with the same tolerance, and getPendingTotal adds up the five pending
 * counters.
 */
package com.telrelia.mtcbd;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

public class DashboardSummaryResponse {

    @SerializedName("status")
    private JsonElement status;

    @SerializedName("total_users")
    private JsonElement totalUsers;

    @SerializedName("total_users_balance")
    private JsonElement totalUsersBalance;

    @SerializedName("total_addmoney")
    private JsonElement totalAddMoney;

    @SerializedName("mobile_banking")
    private JsonElement mobileBanking;

    @SerializedName("total_recharges")
    private JsonElement totalRecharges;

    @SerializedName("total_drive_history")
    private JsonElement totalDriveHistory;

    @SerializedName("today_card_sell")
    private JsonElement todayCardSell;

    @SerializedName("today_recharge_sell")
    private JsonElement todayRechargeSell;

    @SerializedName("pendingRecharge")
    private JsonElement pendingRecharge;

    @SerializedName("drivePending")
    private JsonElement drivePending;

    @SerializedName("mobileBankingPending")
    private JsonElement mobileBankingPending;

    @SerializedName("addMoneyPending")
    private JsonElement addMoneyPending;

    @SerializedName("bankingPending")
    private JsonElement bankingPending;

    /**
     * A missing or null status, or one that is an object or array, counts as success. The result
     * is false only for boolean false, a number other than 0 or 1 (for example 2), or a string
     * other than success, true, 1, 0 or blank (for example "error").
     */
    public boolean isSuccessful() {
        if (status == null || status.isJsonNull()) return true;
        if (!status.isJsonPrimitive()) return true;

        JsonPrimitive p = status.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            int code = p.getAsInt();
            return code == 1 || code == 0; // treat 0 as success too
        }
        if (p.isString()) {
            String s = p.getAsString();
            if (s == null) return true;
            s = s.trim();
            // The string is trimmed and the words are compared without regard to case, so "
            // SUCCESS " passes. The digits must match exactly, so "01" fails.
            return "success".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "1".equals(s) || "0".equals(s) || s.isEmpty();
        }
        return true;
    }

    public int getTotalUsers() { return asInt(totalUsers, 0); }
    /**
     * A missing or unparseable balance yields NaN rather than 0, so it can be told apart from a
     * real zero with Double.isNaN.
     */
    public double getTotalUsersBalance() { return asDouble(totalUsersBalance, Double.NaN); }
    public int getTotalAddMoney() { return asInt(totalAddMoney, 0); }
    public int getMobileBanking() { return asInt(mobileBanking, 0); }
    public int getTotalRecharges() { return asInt(totalRecharges, 0); }
    public int getTotalDriveHistory() { return asInt(totalDriveHistory, 0); }
    public int getTodayCardSell() { return asInt(todayCardSell, 0); }
    public int getTodayRechargeSell() { return asInt(todayRechargeSell, 0); }
    public int getPendingRecharge() { return asInt(pendingRecharge, 0); }
    public int getDrivePending() { return asInt(drivePending, 0); }
    public int getMobileBankingPending() { return asInt(mobileBankingPending, 0); }
    public int getAddMoneyPending() { return asInt(addMoneyPending, 0); }
    public int getBankingPending() { return asInt(bankingPending, 0); }

    /**
     * Missing counters count as 0. For example, pendingRecharge "3", drivePending 2 and the rest
     * absent give 5.
     */
    public int getPendingTotal() {
        return getPendingRecharge() + getDrivePending() + getMobileBankingPending() + getAddMoneyPending() + getBankingPending();
    }

    /**
     * Numbers go through getAsInt and strings through Integer.parseInt without trimming, so "42"
     * gives 42 while " 42" or "4.5" gives def. Booleans map to 1 or 0, and objects and arrays give
     * def.
     */
    private int asInt(JsonElement el, int def) {
        if (el == null || el.isJsonNull()) return def;
        if (!el.isJsonPrimitive()) return def;
        JsonPrimitive p = el.getAsJsonPrimitive();
        if (p.isNumber()) {
            try { return p.getAsInt(); } catch (NumberFormatException ignored) {}
            return def;
        }
        if (p.isString()) {
            String s = p.getAsString();
            if (TextUtils.isEmpty(s)) return def;
            try { return Integer.parseInt(s); } catch (NumberFormatException ignored) {}
            return def;
        }
        if (p.isBoolean()) return p.getAsBoolean() ? 1 : 0;
        return def;
    }

    /**
     * Follows the same rules as asInt but parses a double, so "4.5" gives 4.5, "1e3" gives 1000.0
     * and true gives 1.0.
     */
    private double asDouble(JsonElement el, double def) {
        if (el == null || el.isJsonNull()) return def;
        if (!el.isJsonPrimitive()) return def;
        JsonPrimitive p = el.getAsJsonPrimitive();
        if (p.isNumber()) {
            try { return p.getAsDouble(); } catch (NumberFormatException ignored) {}
            return def;
        }
        if (p.isString()) {
            String s = p.getAsString();
            if (TextUtils.isEmpty(s)) return def;
            try { return Double.parseDouble(s); } catch (NumberFormatException ignored) {}
            return def;
        }
        if (p.isBoolean()) return p.getAsBoolean() ? 1.0 : 0.0;
        return def;
    }
}
