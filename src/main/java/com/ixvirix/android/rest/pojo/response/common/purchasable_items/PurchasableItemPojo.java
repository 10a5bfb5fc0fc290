package com.ixvirix.android.rest.pojo.response.common.purchasable_items;

/**
 * Reply of Common.getPurchasableItems, which nothing calls yet.
 */
public class PurchasableItemPojo {
}
