/*
 * Loads one business day of order rows from a Spark SQL table into a SQL Server table, replacing
 * its contents. Arguments give the orders table name and a yyyyMMdd date; in2 and in3 are read but
 * not used further. Rows whose eff_strt_ts matches the date are deduplicated, then cast and hashed
 * in a second query over the "orders" view, and written after a truncate. The current table rows
 * are cached first and written back if the load fails. With no new rows, or no target table, the
 * job exits without changing the table.
 */
package com.pelriRen

import java.sql.DriverManager
import java.text.SimpleDateFormat
import java.util.Properties
import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.sql.execution.datasources.jdbc.{JdbcOptionsInWrite, JdbcUtils}

object FACT_ALL_ORDERS_CHAD {

  def main(args: Array[String]): Unit = {
    lazy val conf = new Args(args)
    conf.verify()
    // Reading the input parameters
    val in_orders = conf.in1.apply()

    val in_products = conf.in2.apply()
    val in_exchange_rate = conf.in3.apply()
    val bus_dt = conf.in4.apply()
     val connectionProperties = new Properties()
    connectionProperties.put("user", "<db-user>")
    connectionProperties.put("password", "<db-password>")
     connectionProperties.put("driver" ,"com.microsoft.sqlserver.jdbc.SQLServerDriver")

    val spark = SparkSession.builder().appName("FACT_ALL_ORDERS").enableHiveSupport().getOrCreate()

    val jdbcUrl = s"jdbc:sqlserver://sqlserver-dev.example:1433;database=POP_MART;user=<db-user>;password=<db-password>"

    val format = new SimpleDateFormat("yyyyMMdd")
    // The pattern must match yyyyMMdd, or parse throws ParseException and the job stops before any
    // database work.
    val date = format.parse(bus_dt)
    val bus_dt_ts = new java.sql.Timestamp(date.getTime() )

    // The Timestamp is local midnight of the business date, and its string form includes a time
    // part; to_date keeps only the date, so each row stamped with that day matches.
    val intgn_date_condition = s"where eff_strt_ts =to_date('$bus_dt_ts') "

    // distinct drops rows that are identical in every selected column; the result becomes the
    // "orders" view that final_query reads.
    val source_tbl = "select distinct amazon_order_id\n      ,merchant_order_id\n      ,purchase_date\n      ,last_updated_date\n      ,order_status\n      ,fulfillment_channel\n      ,sales_channel\n      ,order_channel\n      ,url\n      ,ship_service_level\n      ,product_name \n      ,sku\n      ,asin\n      ,item_status\n      ,quantity\n      ,currency\n      ,item_price\n      ,item_tax\n      ,shipping_price\n      ,shipping_tax\n      ,gift_wrap_price\n      ,gift_wrap_tax\n      ,item_promotion_discount\n      ,ship_promotion_discount\n      ,ship_city\n      ,ship_state\n      ,ship_postal_code\n      ,ship_country\n      ,promotion_ids\n      ,is_business_order\n      ,purchase_order_number\n      ,price_designation from " + in_orders +" "+ intgn_date_condition
    println("source table query is *************************************************************************"+ source_tbl)
   val orders = spark.sql(source_tbl)
    orders.createOrReplaceTempView("orders")

    // concat_ws joins sku and asin with a comma before hashing, so "A1" and "B2" hash as "A1,B2".
    // Null tax, shipping, gift-wrap and discount amounts become 0, while a null item_price stays
    // null.
    val final_query =" select md5(sku) as product_id,\n      md5(concat_ws(\",\",sku,asin)) as Platform_Product_ID,\n      cast(purchase_date as date) as date,\n      md5('AMZ-US') as platform_id, \n      md5(amazon_order_id) as Platform_order_id,\n      merchant_order_id,\n      cast(purchase_date as date) as purchase_date,\n      cast(last_updated_date as date) as last_updated_date,\n      order_status,\n      item_status,\n      fulfillment_channel,\n      sales_channel,\n      order_channel,\n      ship_service_level,\n      quantity,\n      currency,\n      item_price,\n      item_tax,\n      shipping_price,\n      shipping_tax,\n      gift_wrap_price,\n      gift_wrap_tax,\n      item_promotion_discount,\n      ship_promotion_discount from  (select sku, asin,amazon_order_id,merchant_order_id,last_updated_date,order_status,item_status,\n       fulfillment_channel,sales_channel,order_channel,ship_service_level,\n      cast( purchase_date as date ) as purchase_date ,\n      cast(quantity as int) as quantity ,\n      currency as currency,\n      cast(item_price as decimal(12,2)) as item_price,\n      coalesce(cast( item_tax as decimal(12,2)),0) as item_tax ,\n      coalesce(cast(shipping_price as decimal(12,2)),0) as shipping_price,\n      coalesce(cast(shipping_tax  as decimal(12,2)),0) as shipping_tax,\n      coalesce(cast(gift_wrap_price  as decimal(12,2)),0) as gift_wrap_price,\n      coalesce(cast(gift_wrap_tax  as decimal(12,2)),0) as gift_wrap_tax,\n      coalesce(cast(item_promotion_discount  as decimal(12,2)),0) as item_promotion_discount,\n      coalesce(cast(ship_promotion_discount as decimal(12,2)) ,0) as ship_promotion_discount \n      from orders) a"
    val fnl = spark.sql(final_query)
    println("the final query is **************************************************************"+ final_query )
    val trunc_query= "truncate table mdesign.FACT_ALL_ORDERS_SALES"
      // keep the current table contents for rollback
      val df1 = spark.read.jdbc(jdbcUrl, "mdesign.FACT_ALL_ORDERS_SALES", connectionProperties).persist()
      println("Mapdw Record count"+df1.count())

    val connection = DriverManager.getConnection(jdbcUrl, "<db-user>", "<db-password>")
    val options = new JdbcOptionsInWrite(Map(
      "url" -> jdbcUrl,
      "dbtable" -> "mdesign.FACT_ALL_ORDERS_SALES"))

      val table_existing = JdbcUtils.tableExists(connection, options)
      val Curr_day_count = fnl.count()
    // The table is truncated only when it exists and the new data has rows.
    if (table_existing && Curr_day_count > 0) {
      JdbcUtils.truncateTable(connection, options)

      try {
        fnl.write.mode(SaveMode.Append).jdbc (jdbcUrl,"mdesign.FACT_ALL_ORDERS_SALES",connectionProperties)
      } catch {
        // restore the previous contents on failure
        case e: Exception => try {
          JdbcUtils.truncateTable(connection, options)

          df1.write.mode(SaveMode.Append).jdbc (jdbcUrl,"mdesign.FACT_ALL_ORDERS_SALES",connectionProperties)

        } catch {
          case e: Exception => println(s"exception while rolling back the transaction ${e.printStackTrace()}")
        }
        // The original write error is rethrown whether or not the restore worked, so the job still
        // fails.
        throw e

      }
    } else {
       // This message is printed whether the count was zero or the table was missing.
       println("current count in the todays file is zero")
      // exit normally
      System.exit(0)
   }
  }
}
