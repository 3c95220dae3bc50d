// Stand-in for HUAWEI In-App Purchases (not served by any registry here): a product the store sells.
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private final String productId;
    private final int priceType;
    private final String price;
    private final String subPeriod;
    private final String productDesc;

    public ProductInfo(String productId, int priceType, String price, String subPeriod, String productDesc) {
        this.productId = productId;
        this.priceType = priceType;
        this.price = price;
        this.subPeriod = subPeriod;
        this.productDesc = productDesc;
    }

    public String getProductId() {
        return productId;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getPrice() {
        return price;
    }

    public String getSubPeriod() {
        return subPeriod;
    }

    public String getProductDesc() {
        return productDesc;
    }

    @Override
    public String toString() {
        return productId + " " + price + " " + subPeriod;
    }
}
