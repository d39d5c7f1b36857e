// Stand-in for Google Analytics' ecommerce ProductAction: keeps the action and the transaction
// fields it is given.
package com.google.android.gms.analytics.ecommerce;

public class ProductAction {

    public static final String ACTION_PURCHASE = "purchase";

    private final String action;
    private String transactionId;
    private String transactionAffiliation;
    private double transactionRevenue;
    private double transactionTax;
    private double transactionShipping;

    public ProductAction(String action) {
        this.action = action;
    }

    public ProductAction setTransactionId(String id) {
        this.transactionId = id;
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        this.transactionAffiliation = affiliation;
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        this.transactionRevenue = revenue;
        return this;
    }

    public ProductAction setTransactionTax(double tax) {
        this.transactionTax = tax;
        return this;
    }

    public ProductAction setTransactionShipping(double shipping) {
        this.transactionShipping = shipping;
        return this;
    }
}
