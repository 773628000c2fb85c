/*
 * Holds one order's ids, client name and phone, pick-up branch and three money values, all as
 * Strings, and can turn itself into JSON through serialize. Amounts stay as text, so any
 * arithmetic needs parsing by the caller.
 */
package io.ralvobex.navcode.Models;

import com.google.gson.Gson;

public class OrderDetails {
    private String order_id;
    private String client_name;
    private String client_phone;
    private String order_amount;
    private String delivery_fee;
    private String total_amount;
    private String order_id_mongo;
    private String pick_up_branch;

    /**
     * Gson writes each private field under its own name, such as order_id and pick_up_branch, and
     * by default leaves out null fields, so an unset field is absent from the JSON rather than
     * written as null. A new Gson is built on every call.
     */
    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String getPick_up_branch() {
        return pick_up_branch;
    }

    public void setPick_up_branch(String pick_up_branch) {
        this.pick_up_branch = pick_up_branch;
    }

    public String getOrder_id_mongo() {
        return order_id_mongo;
    }

    public void setOrder_id_mongo(String order_id_mongo) {
        this.order_id_mongo = order_id_mongo;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getClient_name() {
        return client_name;
    }

    public void setClient_name(String client_name) {
        this.client_name = client_name;
    }

    public String getClient_phone() {
        return client_phone;
    }

    public void setClient_phone(String client_phone) {
        this.client_phone = client_phone;
    }

    public String getOrder_amount() {
        return order_amount;
    }

    public void setOrder_amount(String order_amount) {
        this.order_amount = order_amount;
    }

    public String getDelivery_fee() {
        return delivery_fee;
    }

    public void setDelivery_fee(String delivery_fee) {
        this.delivery_fee = delivery_fee;
    }

    public String getTotal_amount() {
        return total_amount;
    }

    public void setTotal_amount(String total_amount) {
        this.total_amount = total_amount;
    }
}
