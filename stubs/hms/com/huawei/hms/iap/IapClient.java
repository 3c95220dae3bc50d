// Stand-in for HUAWEI In-App Purchases (not served by any registry here): a store that sells the
// app's one subscription. It holds no purchase and answers unpaid, unless a test's own call
// records one; its pay screen is an intent that the host answers with a result.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IapClient {
    public static final class PriceType {
        public static final int IN_APP_CONSUMABLE = 0;
        public static final int IN_APP_NONCONSUMABLE = 1;
        public static final int IN_APP_SUBSCRIPTION = 2;
    }

    /** The action and extra of the store's pay screen. */
    public static final String ACTION_PAY = "com.huawei.hms.iap.action.PAY";
    public static final String EXTRA_PRODUCT_ID = "productId";

    private static final List<ProductInfo> PRODUCTS = Collections.singletonList(new ProductInfo(
            "tfd_1year_sub2", PriceType.IN_APP_SUBSCRIPTION, "US$1.99", "P1Y", "Offline IPA with no Ads"));
    private static final Set<String> purchased = new HashSet<>();
    private static int envStatusCode = OrderStatusCode.ORDER_STATE_SUCCESS;

    /** For a test's own call only: the user has paid for productId. */
    public static void recordPurchaseForTest(String productId) {
        purchased.add(productId);
    }

    /** For a test's own call only: the store forgets every purchase and is ready again. */
    public static void resetForTest() {
        purchased.clear();
        envStatusCode = OrderStatusCode.ORDER_STATE_SUCCESS;
    }

    /** For a test's own call only: the status that isEnvReady fails with (0: ready). */
    public static void setEnvStatusForTest(int statusCode) {
        envStatusCode = statusCode;
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        if (envStatusCode != OrderStatusCode.ORDER_STATE_SUCCESS)
            return Task.forException(new IapApiException(new Status(envStatusCode)));
        return Task.forResult(new IsEnvReadyResult());
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> found = new ArrayList<>();
        for (ProductInfo product : PRODUCTS) {
            if (product.getPriceType() == req.getPriceType() && req.getProductIds().contains(product.getProductId()))
                found.add(product);
        }
        return Task.forResult(new ProductInfoResult(found));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        for (ProductInfo product : PRODUCTS) {
            if (product.getPriceType() == req.getPriceType() && product.getProductId().equals(req.getProductId())) {
                Intent payScreen = new Intent(ACTION_PAY).putExtra(EXTRA_PRODUCT_ID, product.getProductId());
                return Task.forResult(new PurchaseIntentResult(new Status(OrderStatusCode.ORDER_STATE_SUCCESS, payScreen)));
            }
        }
        return Task.forException(new IapApiException(new Status(OrderStatusCode.ORDER_PRODUCT_NOT_FOUND)));
    }

    /** Reads the result that the pay screen returned: paid only if the store holds the purchase. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        String productId = data == null ? null : data.getStringExtra(EXTRA_PRODUCT_ID);
        if (productId == null || !purchased.contains(productId))
            return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL, null);
        return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_SUCCESS, purchaseData(productId));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> owned = new ArrayList<>();
        for (ProductInfo product : PRODUCTS) {
            if (product.getPriceType() == req.getPriceType() && purchased.contains(product.getProductId()))
                owned.add(purchaseData(product.getProductId()));
        }
        return Task.forResult(new OwnedPurchasesResult(owned));
    }

    private static String purchaseData(String productId) {
        try {
            return new JSONObject().put("productId", productId).put("subIsvalid", true).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
