/*
 * Loads one business day of per-SKU advertising metrics from a Spark SQL source table and replaces
 * the whole content of a SQL Server table with them. It takes two command-line values, a source
 * table name and a bus_dt date in yyyyMMdd form. It decrypts a fixed string into connection
 * settings, deduplicates the day's rows, hashes identifiers into keys and casts the metrics. It
 * then truncates the target and appends the new rows. If that append throws, it writes back the
 * rows read before the truncate and rethrows.
 */
package com.pelriRen

import java.sql.{DriverManager, Timestamp}
import java.util.Properties

import org.apache.spark.sql._

import org.apache.spark.sql.execution.datasources.jdbc.{JdbcOptionsInWrite, JdbcUtils}
import org.rogach.scallop.{ScallopConf, ScallopOption}

object FACT_PRODUCT_CAMPAIGN {

  def main(args: Array[String]): Unit = {

    // Both options must be given on the command line, or parsing stops before any Spark work
    // starts.
    object Args extends ScallopConf(args) {
      val in1: ScallopOption[String] = opt[String] (required = true)
      val in2: ScallopOption[String] = opt[String] (required = true)

      verify()
    }

    Args.verify()
    val in1 = Args.in1.apply() //source table
    val bus_dt = Args.in2.apply() // bus_dt
    val encrypted_value = "+P5j7bXiyrYRyObuKEUIRPRBlSEDetAOeM0vfVTuN0L1Hwe1Zj9WxLDjIly07wEs9kqpHQhLDf872ZsTx9BkyVLTPCxnF0N4yEuFfFVDAPRD+15tt/hvQ26qB4Nkyv5tH3x2w8uDJEVI8GQvRQ6Z6w=="
    // The decrypted text must hold at least three pipe-separated fields: the code uses the first
    // as the user, the second as the password and the third as the start of the JDBC URL, and
    // fewer fields throw an index error.
    val decrypted_value = Encrypt_server.decrypt("my_key",encrypted_value)
    val values = decrypted_value.split("\\|")
    val username = values(0)
    val password = values(1)
    val server_details = values(2)

    val connectionProperties = new Properties()
    connectionProperties.put("user", username)
    connectionProperties.put("password", password)
    connectionProperties.put("driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver")

    val spark = SparkSession.builder.appName("FACT_PRODUCT_CAMPAIGN").enableHiveSupport.getOrCreate
    import spark.implicits._

    //connecting to sql server db

    val jdbcUrl = s"${server_details};user=${username};password=${password}"

    //preparingcondition
    val format = new java.text.SimpleDateFormat("yyyyMMdd")
    // A bus_dt whose start cannot be read as yyyyMMdd makes parse throw, so a malformed date stops
    // the job here. Otherwise the raw bus_dt text is what goes into the filter.
    val date = format.parse(bus_dt)
    val current_ts = new Timestamp(date.getTime)
    // bus_dt is appended unquoted, so the source's bus_dt column is compared with a bare literal
    // made of the digits given on the command line.
    val intgn_date_condition = " where bus_dt= " + bus_dt

    val source_tbl =
      // The distinct keeps identical rows for the same day from being loaded twice.
      s"""select distinct sku
                            ,asin
                            ,campaignid
                            ,adgroupid
                            ,currency
                            ,clicks
                            ,cost
                            ,impressions
                            ,attributedUnitsOrdered1d
                            ,attributedUnitsOrdered7d
                            ,attributedUnitsOrdered14d
                            ,attributedUnitsOrdered30d
                            ,attributedConversions1d
                            ,attributedConversions7d
                            ,attributedConversions14d
                            ,attributedConversions30d
                            ,attributedConversions1dSameSKU
                            ,attributedConversions7dSameSKU
                            ,attributedConversions14dSameSKU
                            ,attributedConversions30dSameSKU
                            ,attributedSales1d
                            ,attributedSales7d
                            ,attributedSales14d
                            ,attributedSales30d
                            ,attributedSales1dSameSKU
                            ,attributedSales7dSameSKU
                            ,attributedSales14dSameSKU
                            ,attributedSales30dSameSKU,eff_strt_ts  
                       from ${in1}$intgn_date_condition""";

    println(s"source table query is *************************************************************************${source_tbl}")
    val prodad = spark.sql(source_tbl)
    prodad.createOrReplaceTempView("prodad")

    // concat_ws skips nulls, so sku A1 with asin B2 hashes as md5("A1,B2"), while sku A1 with a
    // null asin hashes as md5("A1"), the same as its product_id. The decimal(12,2) casts round to
    // two places, so a cost of 3.456 becomes 3.46.
    val final_query = s"""select md5(sku) as product_id
                        ,md5(concat_ws(",",sku,asin)) as Platform_Product_ID
                        ,to_date(eff_strt_ts) as date
                        ,md5('AMZ-US') as platform_id
                        ,md5(concat_ws(",",campaignid,adgroupid)) as Campaign_Ad_id 
                        ,currency as currency
                        ,cast(cost as decimal(12,2) ) as cost
                        ,cast(clicks as int) as clicks
                        ,cast(impressions as int) as impressions
                        ,cast(attributedUnitsOrdered1d  as int) as attributedUnitsOrdered1d
                        ,cast(attributedUnitsOrdered7d  as int)  as attributedUnitsOrdered7d
                        ,cast(attributedUnitsOrdered14d   as int) as attributedUnitsOrdered14d
                        ,cast(attributedUnitsOrdered30d   as int) as attributedUnitsOrdered30d
                        ,cast(attributedConversions1d   as int) as attributedConversions1d
                        ,cast(attributedConversions7d   as int) as attributedConversions7d
                        ,cast(attributedConversions14d   as int) as attributedConversions14d
                        ,cast(attributedConversions30d   as int) as attributedConversions30d
                        ,cast(attributedConversions1dSameSKU   as int) as attributedConversions1dSameSKU
                        ,cast(attributedConversions7dSameSKU   as int) as attributedConversions7dSameSKU
                        ,cast(attributedConversions14dSameSKU   as int) as attributedConversions14dSameSKU
                        ,cast(attributedConversions30dSameSKU   as int) as attributedConversions30dSameSKU
                        ,cast(attributedSales1d   as decimal(12,2)) as attributedSales1d
                        ,cast(attributedSales7d   as decimal(12,2)) as attributedSales7d
                        ,cast(attributedSales14d   as decimal(12,2)) as attributedSales14d
                        ,cast(attributedSales30d   as decimal(12,2)) as attributedSales30d
                        ,cast(attributedSales1dSameSKU   as decimal(12,2)) as attributedSales1dSameSKU
                        ,cast(attributedSales7dSameSKU   as decimal(12,2)) as attributedSales7dSameSKU
                        ,cast(attributedSales14dSameSKU   as decimal(12,2)) as attributedSales14dSameSKU
                        ,cast(attributedSales30dSameSKU as decimal(12,2)) as attributedSales30dSameSKU 
                  from prodad"""
    // Persisted because the emptiness check and the JDBC write both read this result, and without
    // caching the query would run twice.
    val fnl = spark.sql(final_query).persist()

    val trunc_query = "truncate table mdesign.FACT_PRODUCT_CAMPAIGN"
    // current table contents, kept to restore the table if the new load fails
    lazy val df1 = spark.read.jdbc(jdbcUrl, "mdesign.FACT_PRODUCT_CAMPAIGN", connectionProperties).persist()
    val connection = DriverManager.getConnection(jdbcUrl, username, password)
    val options = new JdbcOptionsInWrite(Map(
      "url" -> jdbcUrl,
      "dbtable" -> "mdesign.FACT_PRODUCT_CAMPAIGN",
      "driver" -> "com.microsoft.sqlserver.jdbc.SQLServerDriver")
    )
    // The load proceeds only if the target table exists, because a truncate-and-append cannot
    // create it.
    val table_existing = JdbcUtils.tableExists(connection, options)
    // Taking one row is enough to know whether the day has any data, without counting the whole
    // result.
    val Curr_day_count = fnl.take(1)

    if (table_existing && Curr_day_count.size > 0) {
      // The count forces the lazy read of the old rows into the cache while the table still holds
      // them. The rollback below relies on that copy, so this must run before the truncate.
      println("Mapdw Record count"+df1.count())
      JdbcUtils.truncateTable(connection, options)
      try{
        fnl.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.FACT_PRODUCT_CAMPAIGN", connectionProperties)
      }
      catch {
        // On a failed load, the table is emptied again to drop any partly appended rows, then
        // refilled from the cached old rows.
        case exp: Exception => {
          try {
            JdbcUtils.truncateTable(connection, options)
            df1.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.FACT_PRODUCT_CAMPAIGN", connectionProperties)
          } catch {
            case ex2: Exception => {
              println("exception while rolling back the transaction " + ex2.printStackTrace())
            }
          }
          // The original error is rethrown even when the restore succeeds, so the run still ends
          // as failed.
          throw exp
        }
      }
    }
    else {
      // Reached both when the day has no rows and when the target table is missing. The job exits
      // with status 0 and leaves the target untouched.
      println("current count in the todays file is zero")
      System.exit(0)
    }
  }

}
