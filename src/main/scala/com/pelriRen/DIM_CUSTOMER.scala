/*
 * Loads one business date's rows from a Hive table, removes duplicate customer address rows and
 * replaces the contents of the SQL Server table mdesign.DIM_CUSTOMER with them. Credentials come
 * from decrypting an embedded string into username, password and server parts. Each output row
 * gets a Customer_ID made by hashing its address fields, plus effective dates and a running record
 * number. The old table rows are cached before truncation so they can be written back if the
 * insert fails. When the query yields no rows, or the target table is absent, the job exits
 * without touching the table.
 */
package com.pelriRen

import org.rogach.scallop.ScallopConf
import org.apache.spark.sql.{SaveMode, SparkSession}
import java.util.Properties
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.sql.DriverManager
import org.apache.spark.sql.execution.datasources.jdbc.JdbcOptionsInWrite
import org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils

object DIM_CUSTOMER {
  def main(args: Array[String]) {
    // in1 is the Hive table name given to spark.table, and in2 is the business date in yyyyMMdd
    // form.
    object Args extends ScallopConf(args) {
      val in1 = opt[String]("in1", required = true)
      val in2 = opt[String]("in2", required = true)

      verify()
    }
    Args.verify()
    val in_path = Args.in1.apply()
    val bus_dt = Args.in2.apply()
  
val encrypted_value = "+P5j7bXiyrYRyObuKEUIRPRBlSEDetAOeM0vfVTuN0L1Hwe1Zj9WxLDjIly07wEs9kqpHQhLDf872ZsTx9BkyVLTPCxnF0N4yEuFfFVDAPRD+15tt/hvQ26qB4Nkyv5tH3x2w8uDJEVI8GQvRQ6Z6w=="

// decrypted value has the form username|password|server_details
val decrypted_value = Encrypt_server.decrypt("my_key",encrypted_value)
/**
 * split takes a regex, so the pipe is escaped; with fewer than three parts the indexing below
 * throws.
 */
val values = decrypted_value.split("\\|")
val username=values(0)
val password=values(1)
val server_details=values(2)
    val connectionProperties = new Properties()
    connectionProperties.put("user", username)
    connectionProperties.put("password", password)
    val driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver"
    connectionProperties.put("driver", driverClass)

    val spark = SparkSession.builder().appName("DimCustomer").enableHiveSupport().getOrCreate()

    // The URL is server_details followed by user and password properties.
    val jdbcUrl = s"${server_details};user=${username};password=${password}"

    // Only exactly eight digits pass; bus_dt is spliced unquoted into both SQL filters below.
    if (!bus_dt.matches("\\d{8}")) {
      throw new IllegalArgumentException("in2 must be a business date in yyyyMMdd format: " + bus_dt)
    }
    val format = new SimpleDateFormat("yyyyMMdd")
    val date = format.parse(bus_dt);
    val current_ts = new Timestamp(date.getTime());

val intgn_date_condition="bus_dt = " + bus_dt
     // distinct keeps one copy of rows that match on all sixteen selected columns.
     var customer = spark.table(in_path)
                  .where(intgn_date_condition)
                  .select("recipient_name"
                          ,"ship_address_1"
                          ,"ship_address_2"
                          ,"ship_address_3"
                          ,"ship_city"
                          ,"ship_state"
                          ,"ship_postal_code"
                          ,"ship_country"
                          ,"ship_phone_number"
                          ,"bill_address_1"
                          ,"bill_address_2"
                          ,"bill_address_3"
                          ,"bill_city"
                          ,"bill_state"
                          ,"bill_postal_code"
                          ,"bill_country")
                  .distinct()  

    customer.createOrReplaceTempView("customers")

    // concat_ws skips nulls, so ("A", null, "B") hashes the same as ("A", "B"). Columns such as
    // ship_state and ship_phone_number are not in the hash, so rows differing only there share a
    // Customer_ID. The constant partition makes record_number a single sequence ordered by
    // ship_address_1.
    val sql_query =s"""select 
                          distinct md5(concat_ws(",",recipient_name,ship_address_1, ship_address_2 
                          ,ship_address_3,ship_postal_code,ship_country ,ship_city,bill_address_1
                          ,bill_city,bill_state,bill_postal_code,bill_country)) as Customer_ID
                          ,recipient_name
                          ,ship_address_1
                          ,ship_address_2
                          ,ship_address_3
                          ,ship_city
                          ,ship_state
                          ,ship_postal_code
                          ,ship_country
                          ,ship_phone_number
                          ,bill_address_1
                          ,bill_address_2
                          ,bill_address_3
                          ,bill_city
                          ,bill_state
                          ,bill_postal_code
                          ,bill_country
                          ,CAST(from_unixtime(unix_timestamp('$bus_dt','yyyyMMdd'),'yyyy-MM-dd') as timestamp) as effective_start_date
                          ,CAST('9999-12-31' AS TIMESTAMP) as effective_end_date
                          ,'123456' as run_instance_id
                          ,row_number() over(partition by 100 order by ship_address_1) as record_number
                     from customers"""

    val fnl = spark.sql(sql_query)

  val trunc_query="truncate table mdesign.DIM_CUSTOMER" 

  // Being lazy, this read runs at the count below, before the truncate, so the persisted rows are
  // the pre-load snapshot used for rollback.
  lazy val df1 =spark.read.jdbc(jdbcUrl, "mdesign.DIM_CUSTOMER", connectionProperties).persist()
  val connection = DriverManager.getConnection(jdbcUrl, username, password) 

   val options = new JdbcOptionsInWrite(Map("url" -> jdbcUrl,
                    "dbtable" -> "mdesign.DIM_CUSTOMER",
                    "driver" -> "com.microsoft.sqlserver.jdbc.SQLServerDriver" )) 

  val table_existing = JdbcUtils.tableExists(connection, options)
  // take(1) evaluates only enough of the query to learn whether any row exists.
  val Curr_day_count =fnl.take(1) 
   
         if(table_existing  && Curr_day_count.size > 0) {
           
          println("Mapdw Record count"+df1.count())
          // Truncate then append, so the table is emptied before the new rows are written.
          JdbcUtils.truncateTable(connection, options)   
          try{          
           fnl.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.DIM_CUSTOMER", connectionProperties)
         }
         catch {
             // Partly loaded rows are truncated and the snapshot is re-appended, then the original
             // exception is rethrown so the job still fails.
             case e : Exception =>
             // Rolling back data if insert fails to load any record and the old data will be feeded back
             try {

                   JdbcUtils.truncateTable(connection, options)
                   df1.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.DIM_CUSTOMER", connectionProperties)
                   }
         catch {
             case e1 : Exception => println("exception while rolling back the transaction " + e1.printStackTrace())          }
             throw e
           }
         } 
         else
         {
         // This branch also runs when the target table does not exist, and exit status 0 reports
         // success.
         println("current count in the todays file is zero")
          System.exit(0)
         }
}
}
