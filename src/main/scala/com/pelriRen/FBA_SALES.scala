/*
 * Copies rows from the Hive table named by --in1 into the SQL Server table mdesign.FACT_FBA_SALES
 * and replaces whatever the table held. The source query takes distinct rows of the order, fee,
 * charge, item, promotion and payment columns and registers them as the view ref_event. A second
 * Spark SQL query renames those columns, casts amounts to decimal(12,2), derives a hashed sales_id
 * and fills columns that have no source with constants. The result is written in a single
 * Overwrite pass using fixed connection settings.
 */
package com.pelriRen

import org.apache.spark.sql.{SaveMode, SparkSession}
import java.sql.Timestamp
import java.util.Properties
import java.text.SimpleDateFormat
import org.rogach.scallop.ScallopConf

object FBA_SALES {

  def main(args: Array[String]) {
    // Both options are required: in1 names the source table and in2 becomes bus_dt, which is
    // parsed as a date below.
    object Args extends ScallopConf(args) {
      val in1 = opt[String]("in1", required = true)
      val in2 = opt[String]("in2", required = true)
      verify()
    }
    Args.verify()
    val in1 = Args.in1()
    val bus_dt = Args.in2()
    val connectionProperties = new Properties()
    connectionProperties.put("user","db_user")
    connectionProperties.put("password","<password>")
    connectionProperties.put("driver","com.microsoft.sqlserver.jdbc.SQLServerDriver")
    val spark = SparkSession.builder().appName("DimLocation").enableHiveSupport().getOrCreate()

    val jdbcUrl = "jdbc:sqlserver://sqlserver.example:1433;database=POP_MART;user=db_user;password=<password>"

    val format = new SimpleDateFormat("yyyyMMdd")
    // A bus_dt that doesn't start with yyyyMMdd throws ParseException, so a malformed --in2 stops
    // the job before any read. The source query reads every row of in1 whatever the date.
    val date = format.parse(bus_dt)
    val timestamp = new Timestamp(date.getTime)

    // distinct applies to the whole selected row, so only rows identical in every listed column
    // collapse into one.
    val source_tbl =
      "select distinct  amazonorderid,\n                              sellerorderid,\n                              shipmentitemlist_orderadjustmentitemid,\n                              shipmentitemlist_orderitemid,\n                              marketplacename,\n                              shipmentfeelist_feetype,\n                              shipmentfeelist_feeamount_currencyamount,\n                              orderchargelist_chargetype,\n                              orderchargelist_chargeamount_currencyamount,\n                              posteddate,\n                              shipmentitemlist_orderitemid,\n                              shipmentitemlist_orderadjustmentitemid,\n                              shipmentitemlist_sellersku,\n                              shipmentitemlist_quantityshipped,\n                              shipmentitemlist_itemchargelist_chargetype,\n                              shipmentitemlist_itemchargelist_chargeamount_currenceyamount,\n                              shipmentitemlist_itemfeelist_feetype,\n                              shipmentitemlist_itemfeelist_feeamount_currencyamount,\n                              shipmentitemlist_promotionlist_promotionid,\n                              shipmentitemlist_promotionlist_promotiontype,\n                              shipmentitemlist_promotionlist_promotionamount_currencyamount,\n                              directpaymentlist_directpaymenttype,\n                              directpaymentlist_directpaymentamount_currencyamount\n        from " + in1

    println("source table query is *************************************************************************" + source_tbl)
    val ref_events = spark.sql(source_tbl)
    ref_events.createOrReplaceTempView("ref_event")
    // count() runs the source query as its own Spark job; ref_events isn't persisted, so the write
    // below runs the query again.
    println("the count of inventory is ***************************************************************" + ref_events.count())

    // sales_id is md5 of the two order ids joined by a comma; for example, ids X1 and Y2 hash the
    // string X1,Y2, and concat_ws skips nulls, so a null merchant order id hashes the first id
    // alone. Every row gets transaction_type EVENTS, and columns with no source are filled with
    // empty strings.
    val final_query = "select md5(concat_ws(\",\",amazonorderid,sellerorderid)) as sales_id,\n      'EVENTS' as transaction_type,\n      amazonorderid as order_id , \n      sellerorderid as merchant_order_id,\n      shipmentitemlist_orderadjustmentitemid as adjustment_id,\n      shipmentitemlist_orderitemid as shipment_id,\n      marketplacename as marketplace_name,\n      shipmentfeelist_feetype  as shipment_fee_type,\n      cast(shipmentfeelist_feeamount_currencyamount as decimal(12,2) ) as shipment_fee_amount,\n      orderchargelist_chargetype as order_fee_type,\n      cast(orderchargelist_chargeamount_currencyamount as decimal(12,2) ) as order_fee_amount,\n      '' as fulfillment_id,\n      posteddate as posted_date,\n      '' as order_item_code,\n      shipmentitemlist_orderitemid as merchant_order_item_id,\n      shipmentitemlist_orderadjustmentitemid as merchant_adjustment_item_id,\n      shipmentitemlist_sellersku as sku,\n      shipmentitemlist_quantityshipped as quantity_purchased,\n      shipmentitemlist_itemchargelist_chargetype as price_type,\n      cast(shipmentitemlist_itemchargelist_chargeamount_currenceyamount as decimal(12,2) ) as price_amount,\n      shipmentitemlist_itemfeelist_feetype as item_related_fee_type,\n      cast(shipmentitemlist_itemfeelist_feeamount_currencyamount as decimal(12,2) ) as item_related_fee_amount,\n      '' as misc_fee_amount,\n      '' as other_fee_amount,\n      '' as other_fee_reason_description,\n      shipmentitemlist_promotionlist_promotionid as promotion_id,\n      shipmentitemlist_promotionlist_promotiontype as promotion_type,\n      CAST(shipmentitemlist_promotionlist_promotionamount_currencyamount as decimal(12,2) ) as promotion_amount,\n      directpaymentlist_directpaymenttype as direct_payment_type,\n      CAST(directpaymentlist_directpaymentamount_currencyamount as decimal(12,2) ) as direct_payment_amount,\n      '' as other_amount\n       from ref_event"

    println("the final query is **************************************************************" + final_query)

    val op = spark.sql(final_query)

    // SaveMode.Overwrite replaces the table's contents. With no truncate option, Spark's JDBC
    // writer drops and recreates mdesign.FACT_FBA_SALES, so the table's column types come from
    // this DataFrame's schema.
    op
      .write.mode(SaveMode.Overwrite).jdbc(jdbcUrl, "mdesign.FACT_FBA_SALES", connectionProperties)

  }

}
