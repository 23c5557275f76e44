package com.elravik.server;

import com.elravik.framework.Wrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the maker's pay server (which can't be had here), at the pay-order and notify
 * addresses of the settings. It gives the app an order id for each order, and confirms a
 * Google Play purchase for an order it issued, with that order's product and total fee, only once
 * a test's own call has told it to confirm payments: by default no payment is confirmed.
 */
public class PayServer extends StandInServer {
    private final String mOrderPath;
    /** The order requests by order id. */
    private final Map<String, Map<String, String>> mOrders = new HashMap<String, Map<String, String>>();
    private boolean mConfirmPayments;

    public PayServer(String key, String secret) throws IOException {
        super(key, secret, Wrapper.getDeveloperInfo().get("IAPWrapper_order_url"),
                Wrapper.getDeveloperInfo().get("IAPOnlineGoogle_notify_url"));
        mOrderPath = java.net.URI.create(Wrapper.getDeveloperInfo().get("IAPWrapper_order_url")).getPath();
    }

    public void setConfirmPayments(boolean confirm) {
        mConfirmPayments = confirm;
    }

    /** The order request that got orderId, or null. */
    public synchronized Map<String, String> getOrder(String orderId) {
        return mOrders.get(orderId);
    }

    @Override
    protected synchronized String answer(String path, Map<String, String> form) throws Exception {
        if (path.equals(mOrderPath)) {
            if (!isApp(form) || form.get("product_id") == null || form.get("money") == null) {
                return FAIL;
            }
            String orderId = "TD" + System.currentTimeMillis() + "-" + (mOrders.size() + 1);
            mOrders.put(orderId, form);
            return new JSONObject().put("status", "ok").put("data", new JSONObject().put("order_id", orderId)).toString();
        }
        JSONObject purchase = new JSONObject(form.get("json"));
        Map<String, String> order = mOrders.get(purchase.getString("developerPayload"));
        if (!mConfirmPayments || order == null || !order.get("product_id").equals(purchase.getString("productId"))
                || !order.get("money").equals(form.get("total_fee"))) {
            return FAIL;
        }
        return new JSONObject().put("status", "ok").toString();
    }
}
