/*
 * Loads one business day of product listings from a Hive table, reshapes them into one fact row
 * per listing with hashed keys and typed prices, and replaces the contents of a SQL Server table
 * over JDBC. The credentials and server address come from decrypting a packed string that is split
 * on pipes. The target table is truncated before the append. If the append throws, the table is
 * truncated again, the snapshot read beforehand is written back, and the original error is
 * rethrown. When the day has no rows or the table is absent, the job exits with status 0 and
 * leaves the table alone.
 */
package com.pelriRen

import org.apache.spark.sql.{SaveMode, SparkSession}
import java.sql.DriverManager
import java.sql.Connection
import java.sql.Timestamp
import java.util.Properties
import java.text.SimpleDateFormat;
import org.apache.spark.sql.execution.datasources.jdbc.{JdbcOptionsInWrite, JdbcUtils}

object FACT_PRODUCT_LISTING {

  def main(args: Array[String]) {

    import org.rogach.scallop._
    // Both options are required, so a run missing either the source table name (in1) or the
    // business date (in2) fails at verify before any Spark work starts.
    object Args extends ScallopConf(args) {
      val in1 = opt[String](required = true)
      val in2 = opt[String](required = true)
      verify()
    }

    Args.verify()

    val in1 = Args.in1()
    val bus_dt = Args.in2()


    // decrypted value holds "user|password|server details"
    var encrypted_value = "+P5j7bXiyrYRyObuKEUIRPRBlSEDetAOeM0vfVTuN0L1Hwe1Zj9WxLDjIly07wEs9kqpHQhLDf872ZsTx9BkyVLTPCxnF0N4yEuFfFVDAPRD+15tt/hvQ26qB4Nkyv5tH3x2w8uDJEVI8GQvRQ6Z6w=="
    val decrypted_value = Encrypt_server.decrypt("my_key", encrypted_value)
    // split takes a regex, so the pipe is escaped; a decrypted string with fewer than three fields
    // makes values(2) throw.
    val values = decrypted_value.split("\\|")
    val username = values(0)
    val password = values(1)
    val server_details = values(2)

    val connectionProperties = new Properties()
    connectionProperties.put("user", s"${username}")
    connectionProperties.put("password", s"${password}")
    connectionProperties.put("driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver")

    val spark = SparkSession.builder().appName("FACT_PRODUCT_LISTING").enableHiveSupport().getOrCreate()

    val jdbcUrl = server_details + ";user=" + username + ";password=" + password;
    // Parsing with this pattern makes a business date that is not in yyyyMMdd form fail with
    // ParseException before any query runs.
    val format = new SimpleDateFormat("yyyyMMdd")
    val date1 = format.parse(bus_dt)
    val timestamp1 = new Timestamp(date1.getTime)


    // The date goes in unquoted, so bus_dt is compared against a numeric literal rather than a
    // string.
    val intgn_date_condition = " where bus_dt= " + bus_dt + ""

    // distinct drops only rows that are identical in all selected columns; the where clause is
    // appended straight after the table name in in1.
    val source_tbl = s"""select distinct seller_sku
                                        ,item_name
                                        ,item_description
                                        ,listing_id
                                        ,price
                                        ,quantity
                                        ,open_date
                                        ,image_url
                                        ,item_is_marketplace
                                        ,product_id_type
                                        ,item_note
                                        ,item_condition
                                        ,zshop_category1
                                        ,zshop_storefront_feature
                                        ,asin1
                                        ,asin2
                                        ,asin3
                                        ,will_ship_internationally
                                        ,expedited_shipping
                                        ,zshop_boldface
                                        ,product_id
                                        ,bid_for_featured_placement
                                        ,add_delete
                                        ,pending_quantity
                                        ,fulfillment_channel
                                        ,business_price
                                        ,quantity_price_type
                                        ,quantity_lower_bound_1
                                        ,quantity_price_1
                                        ,quantity_lower_bound_2
                                        ,quantity_price_2
                                        ,quantity_lower_bound_3
                                        ,quantity_price_3
                                        ,quantity_lower_bound_4
                                        ,quantity_price_4
                                        ,quantity_lower_bound_5
                                        ,quantity_price_5
                                        ,merchant_shipping_group
                                        ,eff_strt_ts
                                        ,eff_end_ts
                                 from $in1$intgn_date_condition"""

    println(s"""source table query is *************************************************************************${source_tbl}""")

    val prod_pt = spark.sql(source_tbl)
    prod_pt.createOrReplaceTempView("prod")


    // concat_ws skips nulls, so a row whose asin1 is null gives Platform_Product_ID =
    // md5(seller_sku), which is the same value as product_id. The date column keeps only the day
    // part of eff_strt_ts.
    val final_query = s"""select md5(seller_sku) as product_id
                                ,md5(concat_ws(",",seller_sku,asin1)) as Platform_Product_ID
                                ,to_date(eff_strt_ts) as date
                                ,md5('AMZ-US') as platform_id
                                ,cast(price as decimal(12,2)) as product_sale_price
                                ,cast(quantity as int) as product_quantity
                                ,expedited_shipping as Product_expedited_shipping
                                ,cast(pending_quantity as int) as Product_pending_quantity
                                ,fulfillment_channel as Product_fulfillment_channel
                                ,cast(Business_Price  as decimal(12,2)) as Product_Business_Price
                                ,cast(Quantity_Price_Type as int) as Product_Quantity_Price_Type
                                ,cast(Quantity_Lower_Bound_1 as int) as Product_Quantity_Lower_Bound_1
                                ,cast(Quantity_Price_1 as decimal(12,2) )as Product_Quantity_Price_1
                                ,cast(Quantity_Lower_Bound_2 as int) as Product_Quantity_Lower_Bound_2
                                ,cast(Quantity_Price_2 as decimal(12,2)) as Product_Quantity_Price_2
                                ,cast(Quantity_Lower_Bound_3 as int) as Product_Quantity_Lower_Bound_3
                                ,cast(Quantity_Price_3 as decimal(12,2) ) as Product_Quantity_Price_3
                                ,cast(Quantity_Lower_Bound_4 as int) as Product_Quantity_Lower_Bound_4
                                ,cast(Quantity_Price_4 as decimal(12,2)) as Product_Quantity_Price_4
                                ,cast(Quantity_Lower_Bound_5 as int) as Product_Quantity_Lower_Bound_5
                                ,cast(Quantity_Price_5 as decimal(12,2)) as Product_Quantity_Price_5 
                                from prod"""

    // Persisted because fnl is evaluated twice, once by take(1) and once by the write, and this
    // avoids re-running the Hive query.
    val fnl = spark.sql(final_query).persist()

    val trunc_query = "truncate table mdesign.FACT_PRODUCT_LISTING"

    // current table contents, written back if the new load fails
    lazy val df1 = spark.read.jdbc(jdbcUrl, "mdesign.FACT_PRODUCT_LISTING", connectionProperties).persist()
    // This plain connection is used only for the existence check and the truncates. Spark's writes
    // open their own connections, so the truncate and the append do not share a transaction.
    val connection: Connection = DriverManager.getConnection(jdbcUrl, username, password)

    val options = new JdbcOptionsInWrite(Map("url" -> jdbcUrl, "dbtable" -> "mdesign.FACT_PRODUCT_LISTING", "driver" -> "com.microsoft.sqlserver.jdbc.SQLServerDriver"))

    val table_existing = JdbcUtils.tableExists(connection, options)
    // take(1) fetches at most one row, which is enough to tell an empty day from a non-empty one.
    val Curr_day_count = fnl.take(1)

    if (table_existing && Curr_day_count.length > 0) {
      // The count forces the lazy snapshot to be read and cached while the table still holds the
      // old rows. Without it, df1 would first be evaluated in the catch block, after the truncate,
      // and would read an empty table.
      println("Mapdw Record count"+df1.count())
      JdbcUtils.truncateTable(connection, options)
      try {
        // Appending into the table that was just truncated keeps its existing definition, unlike
        // Overwrite.
        fnl.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.FACT_PRODUCT_LISTING", connectionProperties)

      } catch {
        case e: Exception => {
          try {
            // Truncating again clears any rows the failed load had already written, so the
            // restored snapshot is not mixed with partial new data.
            JdbcUtils.truncateTable(connection, options)
            df1.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.FACT_PRODUCT_LISTING", connectionProperties)
          } catch {

            // A failure while restoring is printed and swallowed, so the exception rethrown below
            // is the load's original error, not this one.
            case e: Exception => {
              println(s"""exception while rolling back the transaction """ + e.printStackTrace())
            }
          }
          throw e

        }
      }

    }
    else {
      println("current count in the todays file is zero")

      // Exit status 0 reports an empty day or a missing table as success to whatever launched the
      // job.
      System.exit(0)
    }
  }
}
