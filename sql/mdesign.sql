-- Target schema of the truncate-and-reload and append jobs: each table has the columns of its
-- job's final query. FACT_FBA_SALES and the MySQL tables are made by their jobs' overwrite.
CREATE SCHEMA mdesign;

CREATE TABLE mdesign.DIM_CAMPAIGN_AD (
  campaign_ad_id VARCHAR(32), campaignId NVARCHAR(50), adGroupId NVARCHAR(50), campaignName NVARCHAR(255),
  campaignStatus NVARCHAR(50), campaignBudget DECIMAL(12,2), adGroupName NVARCHAR(255),
  effective_start_date DATETIME, effective_end_date DATETIME, run_instance_id VARCHAR(10), record_number INT);

CREATE TABLE mdesign.DIM_CUSTOMER (
  Customer_ID VARCHAR(32), recipient_name NVARCHAR(255), ship_address_1 NVARCHAR(255), ship_address_2 NVARCHAR(255),
  ship_address_3 NVARCHAR(255), ship_city NVARCHAR(100), ship_state NVARCHAR(100), ship_postal_code NVARCHAR(20),
  ship_country NVARCHAR(50), ship_phone_number NVARCHAR(50), bill_address_1 NVARCHAR(255), bill_address_2 NVARCHAR(255),
  bill_address_3 NVARCHAR(255), bill_city NVARCHAR(100), bill_state NVARCHAR(100), bill_postal_code NVARCHAR(20),
  bill_country NVARCHAR(50), effective_start_date DATETIME, effective_end_date DATETIME, run_instance_id VARCHAR(10),
  record_number INT);

CREATE TABLE mdesign.DIM_PRODUCT (
  product_id VARCHAR(32), sku NVARCHAR(50), product_name NVARCHAR(255), product_description NVARCHAR(MAX),
  product_color NVARCHAR(100), product_long_description NVARCHAR(MAX), Product_Volume DECIMAL(10,0),
  Product_Length DECIMAL(10,0), Product_Breadth DECIMAL(10,0), Product_Width DECIMAL(10,0),
  Product_Purchased_Unit_Cost DECIMAL(10,0), Product_Launch_Date NVARCHAR(50), Product_Decommision_Date NVARCHAR(50),
  Product_Deletion_Date NVARCHAR(50), Image_url NVARCHAR(MAX), product_status NVARCHAR(50),
  Product_sales_category NVARCHAR(255), Product_line NVARCHAR(255), Product_type NVARCHAR(255),
  Product_color_finish NVARCHAR(255), Product_material NVARCHAR(255), product_brand NVARCHAR(255),
  product_brand_family NVARCHAR(255), effective_start_date DATETIME, effective_end_date DATETIME,
  run_instance_id VARCHAR(10), record_number INT);

CREATE TABLE mdesign.DIM_PRODUCT_PTFRM (
  platform_product_id VARCHAR(32), product_dim_id VARCHAR(32), sku NVARCHAR(50), PSIN NVARCHAR(50), PSIN2 NVARCHAR(50),
  PSIN3 NVARCHAR(50), Product_Name NVARCHAR(255), product_description NVARCHAR(MAX), Product_Volume NVARCHAR(50),
  Product_Launch_Date DATE, Product_decommission NVARCHAR(50), Product_Decommission_Date NVARCHAR(50),
  Product_Deletion_Date NVARCHAR(50), Classification NVARCHAR(50), Image NVARCHAR(MAX), Platform_ID VARCHAR(32),
  Product_is_Marketplace NVARCHAR(10), Product_Id_Type NVARCHAR(10), Product_Note NVARCHAR(MAX),
  Product_Condition NVARCHAR(10), Product_ship_internationally_id NVARCHAR(10), Product_Id NVARCHAR(50),
  Product_bid_for_feature NVARCHAR(10), Product_add_delete NVARCHAR(10), Product_Merchant_Shipping_Group NVARCHAR(100),
  effective_start_date DATETIME, effective_end_date DATETIME, run_instance_id VARCHAR(10), record_number INT);

CREATE TABLE mdesign.DIM_LOCATION (
  location_id VARCHAR(32), city NVARCHAR(100), state NVARCHAR(100), postal_code NVARCHAR(20), country NVARCHAR(50),
  effective_start_date DATETIME, effective_end_date DATETIME, run_instance_id VARCHAR(10), record_number INT);

CREATE TABLE mdesign.FACT_ALL_ORDERS (
  product_id VARCHAR(32), Platform_Product_ID VARCHAR(32), [date] DATE, platform_id VARCHAR(32),
  Platform_order_id VARCHAR(32), merchant_order_id NVARCHAR(50), purchase_date DATE, last_updated_date DATE,
  order_status NVARCHAR(50), item_status NVARCHAR(50), fulfillment_channel NVARCHAR(50), sales_channel NVARCHAR(50),
  order_channel NVARCHAR(50), ship_service_level NVARCHAR(50), quantity INT, currency NVARCHAR(10),
  item_price DECIMAL(12,2), item_tax DECIMAL(12,2), shipping_price DECIMAL(12,2), shipping_tax DECIMAL(12,2),
  gift_wrap_price DECIMAL(12,2), gift_wrap_tax DECIMAL(12,2), item_promotion_discount DECIMAL(12,2),
  ship_promotion_discount DECIMAL(12,2));

CREATE TABLE mdesign.FACT_ALL_ORDERS_SALES (
  product_id VARCHAR(32), Platform_Product_ID VARCHAR(32), [date] DATE, platform_id VARCHAR(32),
  Platform_order_id VARCHAR(32), merchant_order_id NVARCHAR(50), purchase_date DATE, last_updated_date DATE,
  order_status NVARCHAR(50), item_status NVARCHAR(50), fulfillment_channel NVARCHAR(50), sales_channel NVARCHAR(50),
  order_channel NVARCHAR(50), ship_service_level NVARCHAR(50), quantity INT, currency NVARCHAR(10),
  item_price DECIMAL(12,2), item_tax DECIMAL(12,2), shipping_price DECIMAL(12,2), shipping_tax DECIMAL(12,2),
  gift_wrap_price DECIMAL(12,2), gift_wrap_tax DECIMAL(12,2), item_promotion_discount DECIMAL(12,2),
  ship_promotion_discount DECIMAL(12,2));

CREATE TABLE mdesign.FACT_PRODUCT_CAMPAIGN (
  product_id VARCHAR(32), Platform_Product_ID VARCHAR(32), [date] DATE, platform_id VARCHAR(32),
  Campaign_Ad_id VARCHAR(32), currency NVARCHAR(10), cost DECIMAL(12,2), clicks INT, impressions INT,
  attributedUnitsOrdered1d INT, attributedUnitsOrdered7d INT, attributedUnitsOrdered14d INT,
  attributedUnitsOrdered30d INT, attributedConversions1d INT, attributedConversions7d INT,
  attributedConversions14d INT, attributedConversions30d INT, attributedConversions1dSameSKU INT,
  attributedConversions7dSameSKU INT, attributedConversions14dSameSKU INT, attributedConversions30dSameSKU INT,
  attributedSales1d DECIMAL(12,2), attributedSales7d DECIMAL(12,2), attributedSales14d DECIMAL(12,2),
  attributedSales30d DECIMAL(12,2), attributedSales1dSameSKU DECIMAL(12,2), attributedSales7dSameSKU DECIMAL(12,2),
  attributedSales14dSameSKU DECIMAL(12,2), attributedSales30dSameSKU DECIMAL(12,2));

CREATE TABLE mdesign.FACT_PRODUCT_HEALTH (
  product_id VARCHAR(32), Platform_Product_ID VARCHAR(32), [date] DATE, platform_id VARCHAR(32), day_of_week INT,
  product_group NVARCHAR(100), sales_rank NVARCHAR(50), sales_rank_yesterday NVARCHAR(50),
  sales_rank_last_week_day NVARCHAR(50), sales_rank_last_month_day NVARCHAR(50), total_quantity INT,
  sellable_quantity INT, unsellable_quantity INT, inv_age_0_to_90_days INT, inv_age_91_to_180_days INT,
  inv_age_181_to_270_days INT, inv_age_271_to_365_days INT, inv_age_365_plus_days INT,
  units_shipped_last_24_hrs INT, units_shipped_last_7_days INT, units_shipped_last_30_days INT,
  units_shipped_last_90_days INT, units_shipped_last_180_days INT, units_shipped_last_365_days INT,
  weeks_of_cover_t7 INT, weeks_of_cover_t30 INT, weeks_of_cover_t90 INT, weeks_of_cover_t180 INT,
  weeks_of_cover_t365 INT, num_afn_new_sellers INT, num_afn_used_sellers INT, currency NVARCHAR(10),
  your_price DECIMAL(12,2), sales_price DECIMAL(12,2), lowest_afn_new_price DECIMAL(12,2),
  lowest_afn_used_price DECIMAL(12,2), lowest_mfn_new_price DECIMAL(12,2), lowest_mfn_used_price DECIMAL(12,2),
  qty_to_be_charged_ltsf_12_mo INT, qty_in_long_term_storage_program INT, qty_with_removals_in_progress INT,
  projected_ltsf_12_mo INT, per_unit_volume INT, is_hazmat NVARCHAR(10), in_bound_quantity INT, asin_limit INT,
  inbound_recommend_quantity INT, qty_to_be_charged_ltsf_6_mo INT, projected_ltsf_6_mo INT);

CREATE TABLE mdesign.FACT_PRODUCT_LISTING (
  product_id VARCHAR(32), Platform_Product_ID VARCHAR(32), [date] DATE, platform_id VARCHAR(32),
  product_sale_price DECIMAL(12,2), product_quantity INT, Product_expedited_shipping NVARCHAR(50),
  Product_pending_quantity INT, Product_fulfillment_channel NVARCHAR(50), Product_Business_Price DECIMAL(12,2),
  Product_Quantity_Price_Type INT, Product_Quantity_Lower_Bound_1 INT, Product_Quantity_Price_1 DECIMAL(12,2),
  Product_Quantity_Lower_Bound_2 INT, Product_Quantity_Price_2 DECIMAL(12,2), Product_Quantity_Lower_Bound_3 INT,
  Product_Quantity_Price_3 DECIMAL(12,2), Product_Quantity_Lower_Bound_4 INT, Product_Quantity_Price_4 DECIMAL(12,2),
  Product_Quantity_Lower_Bound_5 INT, Product_Quantity_Price_5 DECIMAL(12,2));

CREATE TABLE mdesign.FACT_PRODUCT_PFTRM_INVENTORY (
  product_id VARCHAR(32), platform_product_id VARCHAR(32), [date] DATE, platform_id VARCHAR(32),
  condition NVARCHAR(50), your_price DECIMAL(12,2), mfn_listing_exists NVARCHAR(10), mfn_fulfillable_quantity INT,
  afn_listing_exists NVARCHAR(10), afn_warehouse_quantity INT, afn_fulfillable_quantity INT,
  afn_unsellable_quantity INT, afn_reserved_quantity INT, afn_total_quantity INT, per_unit_volume DECIMAL(12,2),
  afn_inbound_working_quantity INT, afn_inbound_shipped_quantity INT, afn_inbound_receiving_quantity INT);

CREATE TABLE mdesign.PRODUCT_X_CUSTOMER (Product_id VARCHAR(32), Customer_ID VARCHAR(32));

CREATE TABLE mdesign.PRODUCT_X_LOCATION (Product_id VARCHAR(32), platform_product_id VARCHAR(32), location_id VARCHAR(32));

CREATE TABLE mdesign.Interdesign_photos_bynder (
  partno NVARCHAR(50), bynder_src NVARCHAR(MAX), bynder_id NVARCHAR(100), bynder_src_large NVARCHAR(MAX),
  bynder_src_thumb NVARCHAR(MAX));
