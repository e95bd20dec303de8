/*
 * Part of the stand-in for Google Play's billing library (a billing service, not rebuilt): it answers
 * unpaid. See BillingClient.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One product of catalog.json: an "inapp" product has a one-time price, a "subs" product has
 * offers made of pricing phases.
 */
public final class ProductDetails {
  private final String productId;
  private final String productType;
  private final String name;
  private final String title;
  private final String description;
  private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
  private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

  ProductDetails(JSONObject product) throws JSONException {
    productId = product.getString("productId");
    productType = product.getString("type");
    name = product.getString("name");
    title = product.getString("title");
    description = product.getString("description");
    JSONObject oneTime = product.optJSONObject("oneTimeOffer");
    oneTimePurchaseOfferDetails = oneTime == null ? null : new OneTimePurchaseOfferDetails(oneTime);
    JSONArray offers = product.optJSONArray("offers");
    if (offers == null) {
      subscriptionOfferDetails = null;
    } else {
      subscriptionOfferDetails = new ArrayList<>();
      for (int i = 0; i < offers.length(); i++) {
        subscriptionOfferDetails.add(new SubscriptionOfferDetails(offers.getJSONObject(i)));
      }
    }
  }

  public String getProductId() {
    return productId;
  }

  public String getProductType() {
    return productType;
  }

  public String getName() {
    return name;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return oneTimePurchaseOfferDetails;
  }

  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return subscriptionOfferDetails;
  }

  /**
   * Only the formatted price is kept, whereas the library's one-time offer also reports the price
   * in micros and its currency code.
   */
  public static final class OneTimePurchaseOfferDetails {
    private final String formattedPrice;

    OneTimePurchaseOfferDetails(JSONObject offer) throws JSONException {
      formattedPrice = offer.getString("formattedPrice");
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }
  }

  /**
   * Holds only the token, tags and phases, whereas the library's offer also names its base plan
   * and offer IDs.
   */
  public static final class SubscriptionOfferDetails {
    private final String offerToken;
    private final List<String> offerTags = new ArrayList<>();
    private final PricingPhases pricingPhases;

    SubscriptionOfferDetails(JSONObject offer) throws JSONException {
      offerToken = offer.getString("offerToken");
      JSONArray tags = offer.getJSONArray("offerTags");
      for (int i = 0; i < tags.length(); i++) {
        offerTags.add(tags.getString(i));
      }
      pricingPhases = new PricingPhases(offer.getJSONArray("pricingPhases"));
    }

    public String getOfferToken() {
      return offerToken;
    }

    public List<String> getOfferTags() {
      return offerTags;
    }

    public PricingPhases getPricingPhases() {
      return pricingPhases;
    }
  }

  public static final class PricingPhases {
    private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

    PricingPhases(JSONArray phases) throws JSONException {
      for (int i = 0; i < phases.length(); i++) {
        pricingPhaseList.add(new PricingPhase(phases.getJSONObject(i)));
      }
    }

    public List<PricingPhase> getPricingPhaseList() {
      return pricingPhaseList;
    }
  }

  /**
   * Holds only the price text and micros, whereas the library's phase also gives currency code,
   * billing period, cycle count and recurrence mode.
   */
  public static final class PricingPhase {
    private final String formattedPrice;
    private final long priceAmountMicros;

    PricingPhase(JSONObject phase) throws JSONException {
      formattedPrice = phase.getString("formattedPrice");
      priceAmountMicros = phase.getLong("priceAmountMicros");
    }

    public String getFormattedPrice() {
      return formattedPrice;
    }

    public long getPriceAmountMicros() {
      return priceAmountMicros;
    }
  }
}
