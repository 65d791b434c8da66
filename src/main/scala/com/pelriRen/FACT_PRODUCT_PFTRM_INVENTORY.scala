/*
 * Loads one business date of inventory rows from a Hive table into the SQL Server table
 * mdesign.FACT_PRODUCT_PFTRM_INVENTORY and replaces what the table held. Connection credentials
 * come from decrypting an embedded string. The source rows are filtered by bus_dt, reshaped by a
 * Spark SQL projection and persisted. The target is truncated and reloaded only when it exists and
 * the day's data has a row; a lazy snapshot of the old contents, read before the truncate, is
 * written back if the load fails. Otherwise the job exits with status 0 and leaves the target
 * untouched.
 */
package com.pelriRen

import org.apache.spark.sql.{SaveMode, SparkSession}

import java.sql.{Connection, DriverManager, Timestamp}
import java.util.Properties
import java.text.SimpleDateFormat
import org.rogach.scallop.ScallopConf

import org.apache.spark.sql.execution.datasources.jdbc.{JdbcOptionsInWrite, JdbcUtils}

object FACT_PRODUCT_PFTRM_INVENTORY {

  def main(args: Array[String]) {
    // Both options are required, so Scallop rejects a command line missing --in1 (the Hive source
    // table) or --in2 (the business date as yyyyMMdd).
    object Args extends ScallopConf(args) {
      val in1 = opt[String]("in1", required = true)
      val in2 = opt[String]("in2", required = true)
      verify()
    }
    Args.verify()
    val in1 = Args.in1()
    val bus_dt = Args.in2()
    val encrypted_value="+P5j7bXiyrYRyObuKEUIRPRBlSEDetAOeM0vfVTuN0L1Hwe1Zj9WxLDjIly07wEs9kqpHQhLDf872ZsTx9BkyVLTPCxnF0N4yEuFfFVDAPRD+15tt/hvQ26qB4Nkyv5tH3x2w8uDJEVI8GQvRQ6Z6w=="
    val decrypted_value = Encrypt_server.decrypt("my_key", encrypted_value)
    // The decrypted text must hold user name, password and server details separated by '|'. The
    // pipe is escaped because split takes a regex, and fewer than three parts makes values(2)
    // throw ArrayIndexOutOfBoundsException.
    val values = decrypted_value.split("\\|")

    // Access the values: user name, password and server details
    val username = values(0)
    val password = values(1)
    val server_details = values(2)
    val connectionProperties = new Properties()
    connectionProperties.put("user", username)
    connectionProperties.put("password", password)
    connectionProperties.put("driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver")
    val spark = SparkSession.builder().appName("FACT_PRODUCT_PFTRM_INVENTORY").enableHiveSupport().getOrCreate()

    // server_details becomes the URL prefix, and user and password are appended as
    // semicolon-separated properties, so the URL alone carries the credentials for the read, the
    // writes and DriverManager.
    val jdbcUrl = s"$server_details;user=$username;password=$password"

    val format = new SimpleDateFormat("yyyyMMdd")
    // A bus_dt whose start doesn't fit yyyyMMdd throws ParseException here, which ends the job
    // before any data is read.
    val date = format.parse(bus_dt)
    val timestamp = new Timestamp(date.getTime)

    // bus_dt is spliced in unquoted, so the filter reads "where bus_dt= " followed by the eight
    // digits and compares the column against a numeric literal.
    val intgn_date_condition = " where bus_dt= "+ bus_dt +""


    val source_tbl =
      "select * from " + in1 + intgn_date_condition

    println("source table query is *************************************************************************" + source_tbl)
    val inventory_prod = spark.sql(source_tbl)
    inventory_prod.createOrReplaceTempView("inventory")

    // product_id hashes the trimmed sku. platform_product_id hashes sku and asin joined by a
    // comma, and because concat_ws skips nulls a null asin hashes sku alone. platform_id is the
    // hash of one literal, so it is the same on every row.
    val final_query ="select md5(trim(sku)) as product_id\n                        ,md5(concat_ws(\",\",sku,asin)) as platform_product_id \n                        ,to_date(eff_strt_ts) as date\n                        ,md5('AMZ-US') as platform_id\n                        ,condition as condition\n                        ,cast( your_price as decimal(12,2) ) as your_price\n                        ,mfn_listing_exists as mfn_listing_exists\n                        ,cast(mfn_fulfillable_quantity as int) as mfn_fulfillable_quantity\n                        ,afn_listing_exists as afn_listing_exists\n                        ,cast( afn_warehouse_quantity as int) as afn_warehouse_quantity\n                        ,cast( afn_fulfillable_quantity as int) as afn_fulfillable_quantity\n                        ,cast( afn_unsellable_quantity as int) as afn_unsellable_quantity\n                        ,cast( afn_reserved_quantity as int) as afn_reserved_quantity\n                        ,cast( afn_total_quantity as int)as afn_total_quantity\n                        ,cast( per_unit_volume as decimal(12,2)) as per_unit_volume\n                        ,cast( afn_inbound_working_quantity as int) as afn_inbound_working_quantity\n                        ,cast( afn_inbound_shipped_quantity as int) as afn_inbound_shipped_quantity\n                        ,cast( afn_inbound_receiving_quantity as int) as afn_inbound_receiving_quantity \n      from inventory"

    // Persisted because fnl is evaluated twice, once by take(1) and once by the write, and this
    // keeps the Hive query from running again.
    val fnl = spark.sql(final_query).persist()

    val trunc_query="truncate table mdesign.FACT_PRODUCT_PFTRM_INVENTORY"

    // current table contents, written back if the new load fails
    lazy val df1 = spark.read.jdbc(jdbcUrl, "mdesign.FACT_PRODUCT_PFTRM_INVENTORY", connectionProperties).persist()

    val connection: Connection = DriverManager.getConnection(jdbcUrl, username, password)
    val options = new JdbcOptionsInWrite(Map(
      "url" -> jdbcUrl,
      "dbtable" -> "mdesign.FACT_PRODUCT_PFTRM_INVENTORY",
      "driver" -> "com.microsoft.sqlserver.jdbc.SQLServerDriver"
    ))
    // Checked once, before the try; if the table is missing, the else branch exits even when new
    // rows exist.
    val table_existing: Boolean = JdbcUtils.tableExists(connection, options)
  try {
    // take(1) fetches at most one row, which is just enough to tell whether the date's load is
    // empty.
    val Curr_day_count = fnl.take(1)

    if((table_existing == true) && (Curr_day_count.length > 0)){
      // count() is the first use of the lazy df1, so it reads and caches the old rows here, before
      // truncateTable empties the table; moving it after the truncate would snapshot an empty
      // table.
      println("Mapdw Record count"+df1.count())
      JdbcUtils.truncateTable(connection, options)

      try {
        fnl.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.FACT_PRODUCT_PFTRM_INVENTORY", connectionProperties)
      } catch {
        case e: Exception =>
          try {
            // Clears any rows the failed append already committed before the snapshot is written
            // back.
            JdbcUtils.truncateTable(connection, options)
            df1.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.FACT_PRODUCT_PFTRM_INVENTORY", connectionProperties)
          } catch {
            case e: Exception =>

              // A restore failure is logged and the load's own error rethrown below; printStackTrace
              // returns Unit, so the message ends in "()".
              println("exception while rolling back the transaction " + {
                e.printStackTrace()
              })
          }
          // Rethrows the append's exception after the restore attempt, so the job still ends in
          // failure.
          throw e
      }
    }
    else {
      println("current count in the todays file is zero")
      // Exit status 0 marks an empty day or a missing table as a normal finish rather than a
      // failure.
      System.exit(0);
    }
  }
  }

}
