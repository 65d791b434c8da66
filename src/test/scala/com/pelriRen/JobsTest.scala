/*
 * Runs each load job's main through TestLake.run, with the lake tables on the numbered options and
 * the business day in yyyyMMdd last. It then reads the target back with rows and compares the text
 * of each column, where a null reads as "null". Expected keys are md5 hashes of the same
 * comma-joined source fields the job hashes, so any change in field order or trimming before
 * hashing shows as a key mismatch. Targets keep their rows between tests, so the tests whose
 * expectation needs a clean table delete from it first.
 */
package com.pelriRen

import org.junit.Assert.assertEquals
import org.junit.Test
import com.pelriRen.TestLake._

/** Each job started as README's start does, on the sample lake, and what it loaded. */
class JobsTest {
  /**
   * Platform_ID that every platform-level row is expected to carry: the md5 hex of one fixed text.
   */
  val platform = md5("AMZ-US")

  /**
   * Both ad groups belong to one campaign, so each row repeats its name and budget. The key hashes
   * the campaign id and the ad group id joined by a comma, and the end date is the open far-off
   * marker rather than a real end.
   */
  @Test def dimCampaignAdJoinsAdGroupsToTheirCampaign(): Unit = {
    run(DIM_CAMPAIGN_AD.main, "--in1", "lake.ad_groups", "--in2", "lake.campaigns", "--in3", "20190727")
    assertEquals(List(List(md5("C1,G1"), "Bath caddies", "Bath summer", "150.26", "2019-07-27 00:00:00", "9999-12-31 00:00:00"),
                      List(md5("C1,G2"), "Shower rods", "Bath summer", "150.26", "2019-07-27 00:00:00", "9999-12-31 00:00:00")),
      rows(sqlserver, "select campaign_ad_id, adGroupName, campaignName, campaignBudget, effective_start_date, effective_end_date from mdesign.DIM_CAMPAIGN_AD order by adGroupId"))
  }

  /**
   * The customer key hashes the name and both address blocks in source order, untrimmed, so the
   * second city keeps its spaces inside the hash. record_number counts rows from 1.
   */
  @Test def dimCustomerKeysEachDistinctCustomerOfTheDay(): Unit = {
    run(DIM_CUSTOMER.main, "--in1", "lake.orders", "--in2", "20190727")
    assertEquals(List(List(md5("Ann Lee,1 Main St,43215,US,Columbus,1 Main St,Columbus,OH,43215,US"), "Ann Lee", "2019-07-27 00:00:00", "123456", "1"),
                      List(md5("Bo Chan,9 Elm Rd,Apt 2,45402,US, Dayton ,9 Elm Rd,Dayton,OH,45402,US"), "Bo Chan", "2019-07-27 00:00:00", "123456", "2")),
      rows(sqlserver, "select Customer_ID, recipient_name, effective_start_date, run_instance_id, record_number from mdesign.DIM_CUSTOMER order by record_number"))
  }

  @Test def dimProductNamesTheLookupsOfTheDay(): Unit = {
    run(DIM_PRODUCT.main, "--in1", "lake.sales_category", "--in2", "lake.product_line", "--in3", "lake.product_type", "--in4", "lake.color_finish",
      "--in5", "lake.material", "--in6", "lake.brand", "--in7", "lake.brand_family", "--in8", "lake.product_master", "--in9", "20190727")
    // The second product has no sales category and no brand family, yet still gets a row with
    // those columns null, so a missing lookup does not drop the product.
    assertEquals(List(List(md5("MD-100"), "MD-100", "Bath", "Shower", "Caddy", "Chrome", "Steel", "mDesign", "Home", "2019-07-27 00:00:00", "1"),
                      List(md5("MD-200"), "MD-200", "null", "Shower", "Caddy", "Chrome", "Steel", "mDesign", "null", "2019-07-27 00:00:00", "2")),
      rows(sqlserver, "select product_id, sku, Product_sales_category, Product_line, Product_type, Product_color_finish, Product_material, product_brand, product_brand_family, effective_start_date, record_number from mdesign.DIM_PRODUCT order by sku"))
  }

  /**
   * Loads two consecutive days into one target. The second read holds only the new sku, with
   * record_number back at 1, so each run replaces the table instead of adding to it.
   */
  @Test def dimProductPtfrmReloadsWithTheLaunchDateAndTheBusinessDate(): Unit = {
    val query = "select platform_product_id, product_dim_id, sku, Product_Launch_Date, Platform_ID, effective_start_date, record_number from mdesign.DIM_PRODUCT_PTFRM order by sku"
    run(DIM_PRODUCT_PTFRM.main, "--in1", "lake.listings", "--in2", "lake.inventory", "--in3", "20190727")
    assertEquals(List(List(md5("MD-100,B0001"), md5("MD-100"), "MD-100", "2019-03-15", platform, "2019-07-27 00:00:00", "1"),
                      List(md5("MD-200,B0002"), md5("MD-200"), "MD-200", "null", platform, "2019-07-27 00:00:00", "2")), rows(sqlserver, query))
    run(DIM_PRODUCT_PTFRM.main, "--in1", "lake.listings", "--in2", "lake.inventory", "--in3", "20190728")
    // The new sku's launch date is the second day itself, and effective_start_date moves with the
    // day.
    assertEquals(List(List(md5("MD-300,B0003"), md5("MD-300"), "MD-300", "2019-07-28", platform, "2019-07-28 00:00:00", "1")), rows(sqlserver, query))
  }

  /**
   * The city column is trimmed, but location_id hashes postal code, city, country and state as
   * they came, spaces included. PRODUCT_X_LOCATION hashes them the same way, so both keys stay
   * equal.
   */
  @Test def dimLocationTrimsTheFieldsButHashesThemRaw(): Unit = {
    run(Dim_Location.main, "--in1", "lake.orders", "--in2", "20190727")
    assertEquals(List(List(md5("43215,Columbus,US,OH"), "Columbus", "OH", "43215", "US", "2019-07-27 00:00:00", "1"),
                      List(md5("45402, Dayton ,US,OH"), "Dayton", "OH", "45402", "US", "2019-07-27 00:00:00", "2")),
      rows(sqlserver, "select location_id, city, state, postal_code, country, effective_start_date, record_number from mdesign.DIM_LOCATION order by record_number"))
  }

  /**
   * The table is cleared first because this job appends: running the same day twice doubles every
   * row, as the second expectation shows. The first row's [date] is a day before the business day,
   * so that column alone does not pick the rows.
   */
  @Test def factAllOrdersAppendsTheInsertedOrdersOfTheDay(): Unit = {
    update(sqlserver, "delete from mdesign.FACT_ALL_ORDERS")
    val query = "select Platform_order_id, product_id, Platform_Product_ID, platform_id, [date], quantity, item_price, item_tax, shipping_price, item_promotion_discount, ship_promotion_discount from mdesign.FACT_ALL_ORDERS order by merchant_order_id"
    val day = List(List(md5("111-01"), md5("MD-100"), md5("MD-100,B0001"), platform, "2019-07-26", "2", "25.98", "1.56", "0.00", "-2.00", "0.00"),
                   List(md5("111-02"), md5("MD-200"), md5("MD-200,B0002"), platform, "2019-07-27", "1", "null", "0.00", "4.99", "0.00", "0.00"))
    run(FACT_ALL_ORDERS.main, "--in1", "lake.orders", "--in2", "20190727")
    assertEquals(day, rows(sqlserver, query))
    run(FACT_ALL_ORDERS.main, "--in1", "lake.orders", "--in2", "20190727")
    assertEquals(List(day(0), day(0), day(1), day(1)), rows(sqlserver, query))
  }

  /**
   * Options two and three are the literal none. Three rows come back with the first merchant order
   * twice, so repeats for one order are kept, not merged.
   */
  @Test def factAllOrdersChadLoadsTheRowsThatTookEffectThatDay(): Unit = {
    run(FACT_ALL_ORDERS_CHAD.main, "--in1", "lake.orders", "--in2", "none", "--in3", "none", "--in4", "20190727")
    assertEquals(List(List("M-01", "2019-07-27", "25.98"), List("M-01", "2019-07-27", "25.98"), List("M-02", "2019-07-27", "null")),
      rows(sqlserver, "select merchant_order_id, last_updated_date, item_price from mdesign.FACT_ALL_ORDERS_SALES order by merchant_order_id"))
  }

  /**
   * Campaign_Ad_id hashes the same two ids as DIM_CAMPAIGN_AD's key, so the fact joins that
   * dimension. Money comes back as decimals and counts as integers.
   */
  @Test def factProductCampaignCastsTheMetrics(): Unit = {
    run(FACT_PRODUCT_CAMPAIGN.main, "--in1", "lake.product_ads", "--in2", "20190727")
    assertEquals(List(List(md5("MD-100"), md5("MD-100,B0001"), "2019-07-27", md5("C1,G1"), "USD", "3.46", "12", "900", "4", "25.98", "103.92")),
      rows(sqlserver, "select product_id, Platform_Product_ID, [date], Campaign_Ad_id, currency, cost, clicks, impressions, attributedUnitsOrdered30d, attributedSales1d, attributedSales30dSameSKU from mdesign.FACT_PRODUCT_CAMPAIGN"))
  }

  /**
   * Seeds ranks 140, 130, 120 and 90 for one, two, seven and thirty days before the business day.
   * The loaded row carries 140, 120 and 90 as yesterday, last week and last month, so the rank two
   * days back is never used. Only the new row remains afterwards, so the load replaces the table
   * after reading those ranks.
   */
  @Test def factProductHealthCarriesTheRanksOfOneSevenAndThirtyDaysBefore(): Unit = {
    update(sqlserver, "delete from mdesign.FACT_PRODUCT_HEALTH")
    for ((day, rank) <- List("2019-07-26" -> "140", "2019-07-25" -> "130", "2019-07-20" -> "120", "2019-06-27" -> "90"))
      update(sqlserver, "insert into mdesign.FACT_PRODUCT_HEALTH (product_id, [date], sales_rank, sales_rank_yesterday, sales_rank_last_week_day, sales_rank_last_month_day) values (?, ?, ?, ?, ?, ?)", md5("MD-100"), day, rank, "1", "2", "3")
    run(FACT_PRODUCT_HEALTH.main, "--in1", "lake.inventory_health", "--in2", "20190727")
    // Platform_Product_ID here hashes three fields, so it cannot equal the two-field key of
    // DIM_PRODUCT_PTFRM.
    assertEquals(List(List(md5("MD-100"), md5("MD-100,B0001,Home"), "2019-07-27", "7", "150", "140", "120", "90", "43", "12.00")),
      rows(sqlserver, "select product_id, Platform_Product_ID, [date], day_of_week, sales_rank, sales_rank_yesterday, sales_rank_last_week_day, sales_rank_last_month_day, sellable_quantity, sales_price from mdesign.FACT_PRODUCT_HEALTH"))
  }

  /**
   * Sorting by sale price descending puts the fuller row first. The second product's missing
   * prices and quantity stay null, while its pending quantity reads 0.
   */
  @Test def factProductListingCastsPricesAndQuantities(): Unit = {
    run(FACT_PRODUCT_LISTING.main, "--in1", "lake.listings", "--in2", "20190727")
    assertEquals(List(List(md5("MD-100"), "2019-07-27", "12.99", "40", "3", "11.50", "10", "11.00"),
                      List(md5("MD-200"), "2019-07-27", "8.50", "null", "0", "null", "null", "null")),
      rows(sqlserver, "select product_id, [date], product_sale_price, product_quantity, Product_pending_quantity, Product_Business_Price, Product_Quantity_Lower_Bound_1, Product_Quantity_Price_1 from mdesign.FACT_PRODUCT_LISTING order by product_sale_price desc"))
  }

  /**
   * Both rows share one sku and one key but carry their own source dates, so neither is collapsed
   * and [date] is not the business day.
   */
  @Test def factProductPftrmInventoryLoadsEachInventoryRowOfTheDay(): Unit = {
    run(FACT_PRODUCT_PFTRM_INVENTORY.main, "--in1", "lake.inventory", "--in2", "20190727")
    assertEquals(List(List(md5("MD-100"), md5("MD-100,B0001"), "2019-03-15", "12.99", "45", "0.46"), List(md5("MD-100"), md5("MD-100,B0001"), "2019-05-01", "12.99", "45", "0.46")),
      rows(sqlserver, "select product_id, platform_product_id, [date], your_price, afn_total_quantity, per_unit_volume from mdesign.FACT_PRODUCT_PFTRM_INVENTORY order by [date]"))
  }

  /**
   * Keys hash the order id and the merchant order id. transaction_type is EVENTS on each row.
   */
  @Test def fbaSalesOverwritesWithEveryEvent(): Unit = {
    run(FBA_SALES.main, "--in1", "lake.financial_events", "--in2", "20190727")
    assertEquals(List(List(md5("111-01,M-01"), "EVENTS", "111-01", "MD-100", "2", "25.98", "-6.24"), List(md5("111-03,M-03"), "EVENTS", "111-03", "MD-300", "1", "19.99", "-3.00")),
      rows(sqlserver, "select sales_id, transaction_type, order_id, sku, quantity_purchased, price_amount, item_related_fee_amount from mdesign.FACT_FBA_SALES order by order_id"))
  }

  /**
   * This job and the next two write to MySQL. Keys hash a first field, the sku and the transaction
   * time, and only the latest row per sku is expected.
   */
  @Test def fedexInventoryKeepsTheLatestRowPerSkuOfTheDay(): Unit = {
    run(Fedex_inventory.main, "--in1", "lake.fedex_inventory", "--in2", "20190727")
    assertEquals(List(List(md5("R2,MD-100,2019-07-27T16:00:00"), "MD-100", "2019-07-27T16:00:00", "35", "3", "2019-07-27 00:00:00"),
                      List(md5("R2,MD-200,2019-07-27T16:00:00"), "MD-200", "2019-07-27T16:00:00", "12", "0", "2019-07-27 00:00:00")),
      rows(mysql, "select inventory_dim_id, sku, transactionDate, availableCount, allocatedCount, effective_start_date from data_mart.fedex_inventory_latest order by sku"))
  }

  @Test def fedexItemsKeepsTheLatestRowPerSku(): Unit = {
    run(Fedex_items.main, "--in1", "lake.fedex_items", "--in2", "20190727")
    assertEquals(List(List(md5("R2,MD-100,2019-07-27T08:00:00"), "MD-100", "13.99", "2019-07-27 00:00:00"), List(md5("R2,MD-200,2019-07-27T08:00:00"), "MD-200", "8.50", "2019-07-27 00:00:00")),
      rows(mysql, "select items_dim_id, sku, retailPrice, effective_start_date from data_mart.fedex_items_latest order by sku"))
  }

  /**
   * The key hashes the order id twice, then the sku. An order without tracking keeps a null
   * number.
   */
  @Test def fedexOrdersKeepsTheLatestRowPerFulfillmentSku(): Unit = {
    run(Fedex_orders.main, "--in1", "lake.fedex_orders", "--in2", "20190727")
    assertEquals(List(List(md5("O-1,O-1,MD-100"), "MD-100", "SHIPPED", "T-1"), List(md5("O-2,O-2,MD-200"), "MD-200", "NEW", "null")),
      rows(mysql, "select orders_dim_id, fulfillment_sku, orderstatus, trackingdetails_tracknum from data_mart.fedex_orders_latest order by fulfillment_sku"))
  }

  @Test def photosBynderLoadsThePhotosThatTookEffectThatDay(): Unit = {
    run(Interdesign_photos_bynder.main, "--in1", "lake.photos_bynder", "--in2", "20190727")
    assertEquals(List(List("MD-100", "BY-100", "http://bynder/100-t.jpg")),
      rows(sqlserver, "select partno, bynder_id, bynder_src_thumb from mdesign.Interdesign_photos_bynder"))
  }

  /**
   * Customer_ID here hashes five fields, fewer than DIM_CUSTOMER's key, so the two keys differ.
   * sortBy(_.head) matches the query's order by Product_id.
   */
  @Test def productXCustomerPairsEachSkuWithItsCustomer(): Unit = {
    run(PRODUCT_X_CUSTOMER.main, "--in1", "lake.orders", "--in2", "20190727")
    assertEquals(List(List(md5("MD-100"), md5("Ann Lee,1 Main St,43215,US,Columbus")), List(md5("MD-200"), md5("Bo Chan,9 Elm Rd,Apt 2,45402,US, Dayton "))).sortBy(_.head),
      rows(sqlserver, "select Product_id, Customer_ID from mdesign.PRODUCT_X_CUSTOMER order by Product_id"))
  }

  /**
   * location_id hashes exactly as DIM_LOCATION's key, city spaces included, so these pairs line up
   * with that dimension.
   */
  @Test def productXLocationPairsEachSkuWithItsLocation(): Unit = {
    run(PRODUCT_X_LOCATION.main, "--in1", "lake.orders", "--in2", "20190727")
    assertEquals(List(List(md5("MD-100"), md5("MD-100,B0001"), md5("43215,Columbus,US,OH")), List(md5("MD-200"), md5("MD-200,B0002"), md5("45402, Dayton ,US,OH"))).sortBy(_.head),
      rows(sqlserver, "select Product_id, platform_product_id, location_id from mdesign.PRODUCT_X_LOCATION order by Product_id"))
  }
}
