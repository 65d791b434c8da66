/*
 * Rebuilds the location dimension table in SQL Server from one business date of Hive order data.
 * The distinct shipping city, state, postal code and country values become rows with a hashed
 * location id, trimmed fields, an open-ended effective period and a record number. The target
 * table is cached through a lazy read, then truncated and appended to. If the append fails, the
 * cached rows are restored and the error is rethrown.
 */
package com.pelriRen

import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.SparkSession
import java.sql.{Connection,DriverManager}
import java.sql.Timestamp
import java.text.SimpleDateFormat
import org.rogach.scallop._;
import java.util.Properties
import org.apache.spark.sql.execution.datasources.jdbc.JdbcOptionsInWrite
import org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils
import com.pelriRen.Encrypt_server;

object Dim_Location {
  
  def main(args: Array[String]) = {

    // Two required options: in1 is the orders source table and in2 is the business date as
    // yyyyMMdd.
    object Args extends ScallopConf(args) {
      val in1 = opt[String]("in1", required = true)
      val in2 = opt[String]("in2", required = true)
      verify()
    }
    Args.verify();

    /* Declare variables and store the runtime arguments in it - starts */

    val in_path = Args.in1()
    val bus_dt = Args.in2()
    
    /* Declare variables and store the runtime arguments in it - ends */

    /* Decrypt database details: user name, password and server */
    val encrypted_value = "+P5j7bXiyrYRyObuKEUIRPRBlSEDetAOeM0vfVTuN0L1Hwe1Zj9WxLDjIly07wEs9kqpHQhLDf872ZsTx9BkyVLTPCxnF0N4yEuFfFVDAPRD+15tt/hvQ26qB4Nkyv5tH3x2w8uDJEVI8GQvRQ6Z6w=="
    val decrypted_value = Encrypt_server.decrypt("my_key",encrypted_value)
    // The three leading pipe-separated fields are taken as user, password and server, in that
    // order.
    val values = decrypted_value.split("\\|");
    val username = values(0);
    val password = values(1);
    val server_details = values(2);
    val connectionProperties = new Properties()

    connectionProperties.put("user", s"${username}")
    connectionProperties.put("password", s"${password}")
    val driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver"
    connectionProperties.put("driver", s"${driverClass}")
    /* Create spark session */
    val spark = (SparkSession.builder().appName("DimLocation").enableHiveSupport().getOrCreate())
    // The credentials are embedded in the URL as well as held in connectionProperties.
    val jdbcUrl = s"${server_details};user=${username};password=${password}"

    import spark.implicits._

    val format = new SimpleDateFormat("yyyyMMdd") 
    // Parsing rejects a malformed business date before Spark queries the source.
    val date = format.parse(bus_dt)
    val timestamp = new Timestamp(date.getTime)
    
    /* Create a filter condition for the business date */
    val intgn_date_condition = " where bus_dt= " + bus_dt + ""
    // distinct removes repeated address combinations before hashing, and the bus_dt filter is
    // appended unquoted.
    val source_tbl = s"""""" + """select distinct ship_city
                            ,ship_state
                            ,ship_postal_code
                            ,ship_country 
                       from """ + s"""${in_path}""" + intgn_date_condition

    /* Create a view with data populated from the source table */
    val order = spark.sql(source_tbl)
    // The view name "orders" is what the location query below selects from.
    order.createOrReplaceTempView("orders")

    /* Create a SQL query to pull the required data for the target file */
    val sql_query = s"""""" + """select 
                          distinct md5(concat_ws(",",ship_postal_code,ship_city,ship_country,ship_state)) as location_id
                          ,trim(ship_city) as city
                          ,trim(ship_state) as state
                          ,trim(ship_postal_code) as postal_code
                          ,trim(ship_country) as country 
                          ,CAST(from_unixtime(unix_timestamp('""" + s"""${bus_dt}""" + """','yyyyMMdd'),'yyyy-MM-dd') as timestamp) as effective_start_date
                          ,CAST('9999-12-31' AS TIMESTAMP) as effective_end_date
                          ,'123456' as run_instance_id
                          ,row_number() over(partition by 100 order by ship_postal_code) as record_number
                      from orders""" 

    /* Create a data frame for sql output */
    val fnl = spark.sql(sql_query)

    /* Write data to target table - DIM_Location */
   
    val trunc_query = "truncate table mdesign.DIM_LOCATION"
    
    // The cache is filled by the count inside the if branch, before the truncate, so the rollback
    // still has the old rows.
    lazy val df1 = (spark.read.jdbc(jdbcUrl, "mdesign.DIM_LOCATION", connectionProperties)).persist()
    val connection:Connection = DriverManager.getConnection(jdbcUrl, username, password)
    val options = new JdbcOptionsInWrite(Map(
   "url"->jdbcUrl,
   "dbtable"->"mdesign.DIM_LOCATION",
   "driver" ->"com.microsoft.sqlserver.jdbc.SQLServerDriver"))
   val table_existing =  JdbcUtils.tableExists(connection, options)
   // take(1) yields an empty array when the query returns no rows, which leads to the exit branch.
   val Curr_day_count = fnl.take(1)
      
   if(table_existing ==true && Curr_day_count.size >0){
    
   // Forcing this count is what reads and caches the existing rows.
   println("Mapdw Record count"+df1.count())
   // The truncate makes the following append a full replacement rather than an addition.
   JdbcUtils.truncateTable(connection, options)
 try{
    fnl.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.DIM_LOCATION", connectionProperties)
  } catch {
 // The previous contents are restored by truncating again and appending df1.
 case e : Exception => try {
         
                  // restore the previous table contents
                  JdbcUtils.truncateTable(connection, options)
                  df1.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.DIM_LOCATION", connectionProperties)
          } 
           catch {
          // An error during restore is printed and swallowed, and the outer exception is rethrown
          // next.
          case e : Exception =>  println("exception while rolling back the transaction " + e.printStackTrace())
      }
      throw e
 }
   } else {
      println("current count in the todays file is zero")
      // Reached when the target table does not exist or today's result is empty; the job ends with
      // status 0.
      System.exit(0);
      
       } 
   }
}
