-- The sample lake, for Spark's CLI (see README): database lake with the Hive tables that the jobs
-- read, the columns that they select, a few rows for business date 20190727 and rows of other days.
DROP DATABASE IF EXISTS lake CASCADE;
CREATE DATABASE lake;

CREATE TABLE lake.ad_groups (campaignId STRING, adGroupId STRING, adGroupName STRING, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.ad_groups VALUES ('C1', 'G1', 'Bath caddies', 20190727), ('C1', 'G2', 'Shower rods', 20190727),
  ('C2', 'G3', 'Closet bins', 20190728);
CREATE TABLE lake.campaigns (campaignId STRING, campaignName STRING, campaignStatus STRING, campaignBudget STRING, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.campaigns VALUES ('C1', 'Bath summer', 'enabled', '150.255', 20190727), ('C2', 'Closet', 'paused', '80', 20190728);

CREATE TABLE lake.orders (amazon_order_id STRING, merchant_order_id STRING, purchase_date STRING, last_updated_date STRING,
  order_status STRING, fulfillment_channel STRING, sales_channel STRING, order_channel STRING, url STRING,
  ship_service_level STRING, product_name STRING, sku STRING, asin STRING, item_status STRING, quantity STRING,
  currency STRING, item_price STRING, item_tax STRING, shipping_price STRING, shipping_tax STRING, gift_wrap_price STRING,
  gift_wrap_tax STRING, item_promotion_discount STRING, ship_promotion_discount STRING, recipient_name STRING,
  ship_address_1 STRING, ship_address_2 STRING, ship_address_3 STRING, ship_city STRING, ship_state STRING,
  ship_postal_code STRING, ship_country STRING, ship_phone_number STRING, bill_address_1 STRING, bill_address_2 STRING,
  bill_address_3 STRING, bill_city STRING, bill_state STRING, bill_postal_code STRING, bill_country STRING,
  promotion_ids STRING, is_business_order STRING, purchase_order_number STRING, price_designation STRING,
  action_code STRING, eff_strt_ts TIMESTAMP, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.orders VALUES
  ('111-01', 'M-01', '2019-07-26 10:15:00', '2019-07-27 08:00:00', 'Shipped', 'Amazon', 'Amazon.com', NULL, NULL, 'Standard',
   'Shower caddy', 'MD-100', 'B0001', 'Shipped', '2', 'USD', '25.98', '1.56', '0', '0', NULL, NULL, '-2.00', '0',
   'Ann Lee', '1 Main St', NULL, NULL, 'Columbus', 'OH', '43215', 'US', '555-0101', '1 Main St', NULL, NULL, 'Columbus',
   'OH', '43215', 'US', NULL, 'false', NULL, NULL, 'I', TIMESTAMP '2019-07-27 00:00:00', 20190727),
  ('111-02', 'M-02', '2019-07-27 09:00:00', '2019-07-27 09:30:00', 'Pending', 'Merchant', 'Amazon.com', NULL, NULL, 'Expedited',
   'Closet bin', 'MD-200', 'B0002', 'Unshipped', '1', 'USD', 'n/a', 'x', '4.99', '0.30', NULL, NULL, NULL, NULL,
   'Bo Chan', '9 Elm Rd', 'Apt 2', NULL, ' Dayton ', 'OH', '45402', 'US', NULL, '9 Elm Rd', NULL, NULL, 'Dayton',
   'OH', '45402', 'US', NULL, 'false', NULL, NULL, 'I', TIMESTAMP '2019-07-27 00:00:00', 20190727),
  ('111-01', 'M-01', '2019-07-26 10:15:00', '2019-07-27 12:00:00', 'Shipped', 'Amazon', 'Amazon.com', NULL, NULL, 'Standard',
   'Shower caddy', 'MD-100', 'B0001', 'Shipped', '2', 'USD', '25.98', '1.56', '0', '0', NULL, NULL, '-2.00', '0',
   'Ann Lee', '1 Main St', NULL, NULL, 'Columbus', 'OH', '43215', 'US', '555-0101', '1 Main St', NULL, NULL, 'Columbus',
   'OH', '43215', 'US', NULL, 'false', NULL, NULL, 'U', TIMESTAMP '2019-07-27 00:00:00', 20190727),
  ('111-03', 'M-03', '2019-07-28 07:00:00', '2019-07-28 07:00:00', 'Shipped', 'Amazon', 'Amazon.com', NULL, NULL, 'Standard',
   'Shower rod', 'MD-300', 'B0003', 'Shipped', '1', 'USD', '19.99', '1.20', '0', '0', NULL, NULL, NULL, NULL,
   'Cy Diaz', '5 Oak Ave', NULL, NULL, 'Austin', 'TX', '73301', 'US', NULL, '5 Oak Ave', NULL, NULL, 'Austin',
   'TX', '73301', 'US', NULL, 'false', NULL, NULL, 'I', TIMESTAMP '2019-07-28 00:00:00', 20190728);

CREATE TABLE lake.sales_category (id STRING, name STRING, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.sales_category VALUES ('1', 'Bath', 20190727), ('1', 'Bath old', 20190728);
CREATE TABLE lake.product_line (id STRING, name STRING, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.product_line VALUES ('1', 'Shower', 20190727);
CREATE TABLE lake.product_type (id STRING, name STRING, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.product_type VALUES ('1', 'Caddy', 20190727);
CREATE TABLE lake.color_finish (id STRING, name STRING, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.color_finish VALUES ('1', 'Chrome', 20190727);
CREATE TABLE lake.material (id STRING, name STRING, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.material VALUES ('1', 'Steel', 20190727);
CREATE TABLE lake.brand (id STRING, name STRING, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.brand VALUES ('1', 'mDesign', 20190727);
CREATE TABLE lake.brand_family (id STRING, name STRING, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.brand_family VALUES ('1', 'Home', 20190727), ('1', 'Home', 20190727);
CREATE TABLE lake.product_master (sales_category_id STRING, product_line_id STRING, product_type_id STRING, Itemno STRING,
  color_finish_id STRING, material_id STRING, status STRING, brand_id STRING, brand_family_id STRING, Description STRING,
  Color STRING, longdesc STRING, run_id STRING, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.product_master VALUES
  ('1', '1', '1', 'MD-100', '1', '1', 'Active', '1', '1', 'Shower caddy', 'Chrome', 'Rustproof shower caddy', 'r1', 20190727),
  ('2', '1', '1', 'MD-200', '1', '1', 'Active', '1', '9', 'Closet bin', 'Grey', 'Fabric closet bin', 'r1', 20190727),
  ('1', '1', '1', 'MD-300', '1', '1', 'Active', '1', '1', 'Shower rod', 'Chrome', 'Tension rod', 'r2', 20190728);

CREATE TABLE lake.listings (seller_sku STRING, item_name STRING, item_description STRING, listing_id STRING, price STRING,
  quantity STRING, open_date STRING, image_url STRING, item_is_marketplace STRING, product_id_type STRING, item_note STRING,
  item_condition STRING, zshop_category1 STRING, zshop_storefront_feature STRING, asin1 STRING, asin2 STRING, asin3 STRING,
  will_ship_internationally STRING, expedited_shipping STRING, zshop_boldface STRING, product_id STRING,
  bid_for_featured_placement STRING, add_delete STRING, pending_quantity STRING, fulfillment_channel STRING,
  business_price STRING, quantity_price_type STRING, quantity_lower_bound_1 STRING, quantity_price_1 STRING,
  quantity_lower_bound_2 STRING, quantity_price_2 STRING, quantity_lower_bound_3 STRING, quantity_price_3 STRING,
  quantity_lower_bound_4 STRING, quantity_price_4 STRING, quantity_lower_bound_5 STRING, quantity_price_5 STRING,
  merchant_shipping_group STRING, eff_strt_ts TIMESTAMP, eff_end_ts TIMESTAMP, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.listings VALUES
  ('MD-100', 'Shower caddy', 'Rustproof', 'L1', '12.99', '40', '2018-01-05', 'http://img/1.jpg', 'y', '1', NULL, '11', NULL,
   NULL, 'B0001', NULL, NULL, '1', 'N', NULL, 'B0001', NULL, NULL, '3', 'DEFAULT', '11.50', '0', '10', '11.00', NULL, NULL,
   NULL, NULL, NULL, NULL, NULL, NULL, 'Migrated Template', TIMESTAMP '2019-07-27 05:00:00', TIMESTAMP '9999-12-31 00:00:00', 20190727),
  ('MD-200', 'Closet bin', 'Fabric', 'L2', '8.5', 'ten', '2018-03-01', NULL, 'y', '1', NULL, '11', NULL,
   NULL, 'B0002', NULL, NULL, '1', 'N', NULL, 'B0002', NULL, NULL, '0', 'AMAZON_NA', NULL, NULL, NULL, NULL, NULL, NULL,
   NULL, NULL, NULL, NULL, NULL, NULL, 'Migrated Template', TIMESTAMP '2019-07-27 05:00:00', TIMESTAMP '9999-12-31 00:00:00', 20190727),
  ('MD-300', 'Shower rod', 'Tension', 'L3', '19.99', '7', '2019-07-28', NULL, 'y', '1', NULL, '11', NULL,
   NULL, 'B0003', NULL, NULL, '1', 'N', NULL, 'B0003', NULL, NULL, '0', 'DEFAULT', NULL, NULL, NULL, NULL, NULL, NULL,
   NULL, NULL, NULL, NULL, NULL, NULL, 'Migrated Template', TIMESTAMP '2019-07-28 05:00:00', TIMESTAMP '9999-12-31 00:00:00', 20190728);

CREATE TABLE lake.inventory (sku STRING, sellersku STRING, asin STRING, condition STRING, your_price STRING,
  mfn_listing_exists STRING, mfn_fulfillable_quantity STRING, afn_listing_exists STRING, afn_warehouse_quantity STRING,
  afn_fulfillable_quantity STRING, afn_unsellable_quantity STRING, afn_reserved_quantity STRING,
  afn_total_quantity STRING, per_unit_volume STRING, afn_inbound_working_quantity STRING,
  afn_inbound_shipped_quantity STRING, afn_inbound_receiving_quantity STRING, eff_strt_ts TIMESTAMP, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.inventory VALUES
  ('MD-100', 'MD-100', 'B0001', 'New', '12.99', 'No', '0', 'Yes', '45', '40', '2', '3', '45', '0.456', '0', '10', '0',
   TIMESTAMP '2019-05-01 00:00:00', 20190727),
  ('MD-100', 'MD-100', 'B0001', 'New', '12.99', 'No', '0', 'Yes', '45', '40', '2', '3', '45', '0.456', '0', '10', '0',
   TIMESTAMP '2019-03-15 00:00:00', 20190727),
  ('MD-300', 'MD-300', 'B0003', 'New', '19.99', 'No', '0', 'Yes', '7', '7', '0', '0', '7', '1.2', '0', '0', '0',
   TIMESTAMP '2019-07-28 00:00:00', 20190728);

CREATE TABLE lake.product_ads (sku STRING, asin STRING, campaignid STRING, adgroupid STRING, currency STRING, clicks STRING,
  cost STRING, impressions STRING, attributedUnitsOrdered1d STRING, attributedUnitsOrdered7d STRING,
  attributedUnitsOrdered14d STRING, attributedUnitsOrdered30d STRING, attributedConversions1d STRING,
  attributedConversions7d STRING, attributedConversions14d STRING, attributedConversions30d STRING,
  attributedConversions1dSameSKU STRING, attributedConversions7dSameSKU STRING, attributedConversions14dSameSKU STRING,
  attributedConversions30dSameSKU STRING, attributedSales1d STRING, attributedSales7d STRING, attributedSales14d STRING,
  attributedSales30d STRING, attributedSales1dSameSKU STRING, attributedSales7dSameSKU STRING,
  attributedSales14dSameSKU STRING, attributedSales30dSameSKU STRING, eff_strt_ts TIMESTAMP, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.product_ads VALUES
  ('MD-100', 'B0001', 'C1', 'G1', 'USD', '12', '3.456', '900', '1', '2', '3', '4', '1', '2', '3', '4', '1', '2', '3', '4',
   '25.98', '51.96', '77.94', '103.92', '25.98', '51.96', '77.94', '103.92', TIMESTAMP '2019-07-27 06:00:00', 20190727),
  ('MD-300', 'B0003', 'C2', 'G3', 'USD', '3', '1.10', '80', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0',
   '0', '0', '0', '0', '0', '0', '0', '0', TIMESTAMP '2019-07-28 06:00:00', 20190728);

CREATE TABLE lake.inventory_health (sku STRING, snapshot_date STRING, fnsku STRING, asin STRING, product_name STRING,
  condition STRING, sales_rank STRING, product_group STRING, total_quantity STRING, sellable_quantity STRING,
  unsellable_quantity STRING, inv_age_0_to_90_days STRING, inv_age_91_to_180_days STRING, inv_age_181_to_270_days STRING,
  inv_age_271_to_365_days STRING, inv_age_365_plus_days STRING, units_shipped_last_24_hrs STRING,
  units_shipped_last_7_days STRING, units_shipped_last_30_days STRING, units_shipped_last_90_days STRING,
  units_shipped_last_180_days STRING, units_shipped_last_365_days STRING, weeks_of_cover_t7 STRING,
  weeks_of_cover_t30 STRING, weeks_of_cover_t90 STRING, weeks_of_cover_t180 STRING, weeks_of_cover_t365 STRING,
  num_afn_new_sellers STRING, num_afn_used_sellers STRING, currency STRING, your_price STRING, sales_price STRING,
  lowest_afn_new_price STRING, lowest_afn_used_price STRING, lowest_mfn_new_price STRING, lowest_mfn_used_price STRING,
  qty_to_be_charged_ltsf_12_mo STRING, qty_in_long_term_storage_program STRING, qty_with_removals_in_progress STRING,
  projected_ltsf_12_mo STRING, per_unit_volume STRING, is_hazmat STRING, in_bound_quantity STRING, asin_limit STRING,
  inbound_recommend_quantity STRING, qty_to_be_charged_ltsf_6_mo STRING, projected_ltsf_6_mo STRING, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.inventory_health VALUES
  ('MD-100', '2019-07-27', 'X001', 'B0001', 'Shower caddy', 'New', '150', 'Home', '45', '43', '2', '40', '5', '0', '0', '0',
   '3', '20', '80', '200', '400', '800', '2', '3', '4', '5', '6', '3', '0', 'USD', '12.99', '11.999', '12.49', NULL, '13.99',
   NULL, '0', '0', '0', '0', '1', 'N', '10', NULL, '0', '0', '0', 20190727),
  ('MD-300', '2019-07-28', 'X003', 'B0003', 'Shower rod', 'New', '900', 'Home', '7', '7', '0', '7', '0', '0', '0', '0',
   '0', '1', '2', '2', '2', '2', '9', '9', '9', '9', '9', '1', '0', 'USD', '19.99', '19.99', NULL, NULL, NULL,
   NULL, '0', '0', '0', '0', '1', 'N', '0', NULL, '0', '0', '0', 20190728);

CREATE TABLE lake.financial_events (amazonorderid STRING, sellerorderid STRING, shipmentitemlist_orderadjustmentitemid STRING,
  shipmentitemlist_orderitemid STRING, marketplacename STRING, shipmentfeelist_feetype STRING,
  shipmentfeelist_feeamount_currencyamount STRING, orderchargelist_chargetype STRING,
  orderchargelist_chargeamount_currencyamount STRING, posteddate STRING, shipmentitemlist_sellersku STRING,
  shipmentitemlist_quantityshipped STRING, shipmentitemlist_itemchargelist_chargetype STRING,
  shipmentitemlist_itemchargelist_chargeamount_currenceyamount STRING, shipmentitemlist_itemfeelist_feetype STRING,
  shipmentitemlist_itemfeelist_feeamount_currencyamount STRING, shipmentitemlist_promotionlist_promotionid STRING,
  shipmentitemlist_promotionlist_promotiontype STRING, shipmentitemlist_promotionlist_promotionamount_currencyamount STRING,
  directpaymentlist_directpaymenttype STRING, directpaymentlist_directpaymentamount_currencyamount STRING, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.financial_events VALUES
  ('111-01', 'M-01', NULL, 'OI-1', 'Amazon.com', NULL, NULL, NULL, NULL, '2019-07-27T10:00:00Z', 'MD-100', '2', 'Principal',
   '25.984', 'FBAPerUnitFulfillmentFee', '-6.24', NULL, NULL, NULL, NULL, NULL, 20190727),
  ('111-03', 'M-03', NULL, 'OI-3', 'Amazon.com', NULL, NULL, NULL, NULL, '2019-07-28T10:00:00Z', 'MD-300', '1', 'Principal',
   '19.99', 'Commission', '-3.00', NULL, NULL, NULL, NULL, NULL, 20190728);

CREATE TABLE lake.fedex_inventory (requestidentifier STRING, transactiondate STRING, inventory_sku STRING,
  inventory_facility STRING, inventory_availablecount STRING, inventory_blockedcount STRING,
  inventory_inboundinventorycount STRING, inventory_inboundreturncount STRING, inventory_allocatedcount STRING,
  inventory_backorderedcount STRING, eff_strt_ts TIMESTAMP) STORED AS PARQUET;
INSERT INTO lake.fedex_inventory VALUES
  ('R1', '2019-07-27T08:00:00', 'MD-100', 'OH1', '40', '1', '5', '0', '2', '0', TIMESTAMP '2019-07-27 08:10:00'),
  ('R2', '2019-07-27T16:00:00', 'MD-100', 'OH1', '35', '1', '5', '0', '3', '0', TIMESTAMP '2019-07-27 16:10:00'),
  ('R2', '2019-07-27T16:00:00', 'MD-200', 'OH1', '12', '0', '0', '1', '0', '0', TIMESTAMP '2019-07-27 16:10:00'),
  ('R3', '2019-07-28T08:00:00', 'MD-100', 'OH1', '30', '1', '5', '0', '3', '0', TIMESTAMP '2019-07-28 08:10:00');

CREATE TABLE lake.fedex_items (requestidentifier STRING, transactiondate STRING, success STRING, items_itemid STRING,
  items_dimensions_height STRING, items_dimensions_length STRING, items_dimensions_width STRING, items_weight STRING,
  items_sku STRING, items_upc STRING, items_itemcost STRING, items_retailprice STRING, items_name STRING,
  items_returniteminfo_serialnumber STRING, items_returniteminfo_countryoforiginrequired STRING,
  items_returniteminfo_returnable STRING, items_returniteminfo_destination STRING,
  items_returniteminfo_requirerepcapture STRING, items_returniteminfo_caspackingsku STRING, items_battery STRING,
  items_fragile STRING, items_hazardmaterial STRING, items_liquid STRING, items_perishable STRING,
  items_productcategory STRING, items_barcodemarked STRING, items_variants STRING, items_serializationrequired STRING,
  items_batchlotrequired STRING, items_polybagrequired STRING, items_shipalone STRING, items_internationalshipping STRING,
  items_casedetails STRING, eff_strt_ts TIMESTAMP) STORED AS PARQUET;
INSERT INTO lake.fedex_items VALUES
  ('R1', '2019-07-26T08:00:00', 'true', 'I-100', '3', '12', '5', '1.5', 'MD-100', '0001', '4.10', '12.99', 'Shower caddy',
   'false', 'false', 'true', 'OH1', 'false', NULL, 'false', 'false', 'false', 'false', 'false', 'Bath', 'true', NULL,
   'false', 'false', 'false', 'false', 'true', NULL, TIMESTAMP '2019-07-26 08:10:00'),
  ('R2', '2019-07-27T08:00:00', 'true', 'I-100', '3', '12', '5', '1.4', 'MD-100', '0001', '4.20', '13.99', 'Shower caddy',
   'false', 'false', 'true', 'OH1', 'false', NULL, 'false', 'false', 'false', 'false', 'false', 'Bath', 'true', NULL,
   'false', 'false', 'false', 'false', 'true', NULL, TIMESTAMP '2019-07-27 08:10:00'),
  ('R2', '2019-07-27T08:00:00', 'true', 'I-200', '10', '14', '11', '0.8', 'MD-200', '0002', '2.00', '8.50', 'Closet bin',
   'false', 'false', 'true', 'OH1', 'false', NULL, 'false', 'false', 'false', 'false', 'false', 'Closet', 'true', NULL,
   'false', 'false', 'false', 'false', 'true', NULL, TIMESTAMP '2019-07-27 08:10:00');

CREATE TABLE lake.fedex_orders (requestidentifier STRING, transactiondate STRING, paging_next STRING, paging_previous STRING,
  order_declaredvalue STRING, order_estimateddeliverydate STRING, order_externalordernumber STRING, order_facility STRING,
  order_fedexorderid STRING, order_holduntildate STRING, order_orderdate STRING, order_ordernumber STRING,
  order_orderstatus STRING, order_ordertype STRING, order_saleschannel STRING, order_shipmethod STRING,
  order_shiptype STRING, order_destinationaddress_addressline1 STRING, order_destinationaddress_city STRING,
  order_destinationaddress_countrycode STRING, order_destinationaddress_name STRING,
  order_destinationaddress_phonenumber STRING, order_destinationaddress_statecode STRING,
  order_destinationaddress_zipcode STRING, order_ordernote STRING, order_flmnt_numberofpallets STRING,
  order_line_orderedqty STRING, order_line_orderedqtyuom STRING, order_line_sku STRING, order_line_unitprice STRING,
  fulfillment_shipqty STRING, fulfillment_shipqtyuom STRING, fulfillment_sku STRING, trackingdetails_carrier STRING,
  trackingdetails_lpnnumber STRING, trackingdetails_originfacility STRING, trackingdetails_shipdate STRING,
  trackingdetails_tracknum STRING, trackingdetails_trackurl STRING, trackingdetails_weight STRING,
  trackingdetails_weightuom STRING, fulfillment_serialnumbers STRING, originfacilityaddress_addressline1 STRING,
  originfacilityaddress_addressline2 STRING, originfacilityaddress_city STRING, originfacilityaddress_countrycode STRING,
  originfacilityaddress_statecode STRING, originfacilityaddress_zipcode STRING, eff_strt_ts TIMESTAMP) STORED AS PARQUET;
INSERT INTO lake.fedex_orders VALUES
  ('R1', '2019-07-26T09:00:00', NULL, NULL, '25.98', '2019-07-30', 'M-01', 'OH1', 'F-1', NULL, '2019-07-26', 'O-1', 'NEW',
   'STANDARD', 'AMAZON', 'GROUND', 'PARCEL', '1 Main St', 'Columbus', 'US', 'Ann Lee', '555-0101', 'OH', '43215', NULL,
   '0', '2', 'EA', 'MD-100', '12.99', NULL, NULL, 'MD-100', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,
   '1 Dock Rd', NULL, 'Grove City', 'US', 'OH', '43123', TIMESTAMP '2019-07-26 09:10:00'),
  ('R2', '2019-07-27T09:00:00', NULL, NULL, '25.98', '2019-07-30', 'M-01', 'OH1', 'F-1', NULL, '2019-07-26', 'O-1', 'SHIPPED',
   'STANDARD', 'AMAZON', 'GROUND', 'PARCEL', '1 Main St', 'Columbus', 'US', 'Ann Lee', '555-0101', 'OH', '43215', NULL,
   '0', '2', 'EA', 'MD-100', '12.99', '2', 'EA', 'MD-100', 'FEDEX', 'LPN1', 'OH1', '2019-07-27', 'T-1', NULL, '3', 'LB',
   NULL, '1 Dock Rd', NULL, 'Grove City', 'US', 'OH', '43123', TIMESTAMP '2019-07-27 09:10:00'),
  ('R2', '2019-07-27T09:00:00', NULL, NULL, '8.50', '2019-07-31', 'M-02', 'OH1', 'F-2', NULL, '2019-07-27', 'O-2', 'NEW',
   'STANDARD', 'AMAZON', 'GROUND', 'PARCEL', '9 Elm Rd', 'Dayton', 'US', 'Bo Chan', NULL, 'OH', '45402', NULL,
   '0', '1', 'EA', 'MD-200', '8.50', NULL, NULL, 'MD-200', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,
   '1 Dock Rd', NULL, 'Grove City', 'US', 'OH', '43123', TIMESTAMP '2019-07-27 09:10:00');

CREATE TABLE lake.photos_bynder (partno STRING, bynder_src STRING, bynder_id STRING, bynder_src_large STRING,
  bynder_src_thumb STRING, run_id STRING, eff_strt_ts TIMESTAMP, bus_dt INT) STORED AS PARQUET;
INSERT INTO lake.photos_bynder VALUES
  ('MD-100', 'http://bynder/100.jpg', 'BY-100', 'http://bynder/100-l.jpg', 'http://bynder/100-t.jpg', 'r1', TIMESTAMP '2019-07-27 04:00:00', 20190727),
  ('MD-200', 'http://bynder/200.jpg', 'BY-200', 'http://bynder/200-l.jpg', 'http://bynder/200-t.jpg', 'r1', TIMESTAMP '2019-07-26 04:00:00', 20190727),
  ('MD-300', 'http://bynder/300.jpg', 'BY-300', 'http://bynder/300-l.jpg', 'http://bynder/300-t.jpg', 'r2', TIMESTAMP '2019-07-28 04:00:00', 20190728);
