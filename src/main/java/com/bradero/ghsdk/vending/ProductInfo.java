/*
 * Immutable price record for one product, filled through its builder by
 * BillingHelper.getProductInfo from a one-time offer or a subscription pricing phase.
 */
package com.bradero.ghsdk.vending;

public class ProductInfo {
    String mFormattedPrice;
    /**
     * Price in millionths of the currency unit, for example 4990000 for 4.99.
     */
    long mPriceAmountMicros;
    String mPriceCurrencyCode;

    private ProductInfo(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
        this.mFormattedPrice = formattedPrice;
        this.mPriceAmountMicros = priceAmountMicros;
        this.mPriceCurrencyCode = priceCurrencyCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getFormattedPrice() {
        return mFormattedPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    /**
     * Fields that are not set keep Java defaults, so build without setters gives null strings and
     * 0 micros. Each build makes a new ProductInfo from the current values, so the builder can be
     * reused.
     */
    public static class Builder {
        String mFormattedPrice;
        long mPriceAmountMicros;
        String mPriceCurrencyCode;

        public Builder setFormattedPrice(String formattedPrice) {
            this.mFormattedPrice = formattedPrice;
            return this;
        }

        public Builder setPriceAmountMicros(long priceAmountMicros) {
            this.mPriceAmountMicros = priceAmountMicros;
            return this;
        }

        public Builder setPriceCurrencyCode(String priceCurrencyCode) {
            this.mPriceCurrencyCode = priceCurrencyCode;
            return this;
        }

        public ProductInfo build() {

            return new ProductInfo(mFormattedPrice, mPriceAmountMicros, mPriceCurrencyCode);
        }
    }
}
