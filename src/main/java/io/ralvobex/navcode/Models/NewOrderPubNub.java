/*
 * Pairs an integer action with an order id; until set, they read as 0 and an empty string.
 */
package io.ralvobex.navcode.Models;

public class NewOrderPubNub {
    int action=0;
    String order_id="";

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }
}
