/*
 * Loads one business date's rows from a Hive table and replaces the contents of a SQL Server table
 * with them. Credentials and the server string come from decrypting a fixed value. The table is
 * truncated and refilled only when it exists and the day's data has at least one row; otherwise
 * the job logs a message and exits with status 0. A failed append is retried once after another
 * truncate, and a second failure is rethrown.
 */
package com.pelriRen

import org.apache.spark.sql._
import java.util.Properties
import java.sql.{Connection, DriverManager}
import java.text.SimpleDateFormat

import org.apache.spark.sql.execution.datasources.jdbc.{JdbcOptionsInWrite, JdbcUtils}
import org.rogach.scallop.ScallopConf

object Interdesign_photos_bynder{
  def main(args: Array[String]): Unit = {

    object Args extends ScallopConf(args) {
      val in1 = opt[String]("in1", required = true)
      val in2 = opt[String]("in2", required = true)
      verify()
    }

    Args.verify()

    val in1 = Args.in1.apply()
    val bus_dt = Args.in2.apply()

    val encrypted_value = "+P5j7bXiyrYRyObuKEUIRPRBlSEDetAOeM0vfVTuN0L1Hwe1Zj9WxLDjIly07wEs9kqpHQhLDf872ZsTx9BkyVLTPCxnF0N4yEuFfFVDAPRD+15tt/hvQ26qB4Nkyv5tH3x2w8uDJEVI8GQvRQ6Z6w=="
    val decrypted_value = Encrypt_server.decrypt("my_key",encrypted_value)
    // decoded value is "username|password|server_details"
    val values = decrypted_value.split("\\|")

    // The decrypted text must split into at least three parts, or values(2) throws
    // ArrayIndexOutOfBoundsException.
    val username = values(0)
    val password = values(1)
    val server_details = values(2)

    val connectionProperties = new Properties()
    connectionProperties.put("user",username)
    connectionProperties.put("password",password)
    connectionProperties.put("driver","com.microsoft.sqlserver.jdbc.SQLServerDriver")


    val spark = SparkSession.builder.appName("Interdesign_photos_bynder").
      enableHiveSupport().getOrCreate()
    import spark.implicits._

    // server_details must be a SQL Server JDBC URL prefix, since user and password are appended as
    // semicolon-separated properties.
    val jdbcUrl = s"${server_details};user=${username};password=${password}"


    val format = new SimpleDateFormat("yyyyMMdd")
    val newformat = new SimpleDateFormat("yyyy-MM-dd")
    val date = format.parse(bus_dt)
    val bus_date = newformat.format(date)
    val bus_dt_ts = new java.sql.Timestamp(date.getTime)

    // bus_dt is inserted unquoted, so it is compared as a number. bus_dt_ts prints as "yyyy-MM-dd
    // 00:00:00.0", so its to_date is the business day itself.
    val intgn_date_condition =  " where " + "bus_dt" + "= "+ bus_dt + " and to_date(" + "eff_strt_ts" + ")=" +  "to_date('"+ bus_dt_ts+"')"

    /*  Sourcing the data   */

    val photos = spark.sql("select distinct partno\n                                      ,bynder_src\n                                      ,bynder_id\n                                      ,bynder_src_large\n                                      ,bynder_src_thumb\n                                      ,run_id from " + in1 + intgn_date_condition)

    photos.createOrReplaceTempView("Bynder_photos")

    val final_query = " select partno as partno\n                              ,bynder_src as bynder_src\n                              ,bynder_id as bynder_id\n                              ,bynder_src_large as bynder_src_large\n                              ,bynder_src_thumb as bynder_src_thumb\n                        from Bynder_photos"

    val fnl = spark.sql(final_query)

    val connection:Connection =  DriverManager.getConnection(jdbcUrl, "db_admin", "<password>")

    val options = new JdbcOptionsInWrite(Map(
      "url" -> jdbcUrl,
      "dbtable" -> "mdesign.Interdesign_photos_bynder"
    ))

    val table_existing= JdbcUtils.tableExists(connection,options)
    // take(1) computes only enough of the query to fetch one row, which is enough to tell an empty
    // result from a non-empty one.
    val Curr_day_count = fnl.take(1)  // DF check for null or empty

    if(table_existing == true && Curr_day_count.length > 0) {

      // Truncating and then appending keeps the existing table definition, whereas Overwrite mode
      // could recreate it.
      JdbcUtils.truncateTable(connection,options)


      try {
        fnl.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.Interdesign_photos_bynder", connectionProperties)
      }

      catch {

        case ex: Exception =>

          try{
            // retry once on an emptied table
            JdbcUtils.truncateTable(connection,options)
            fnl.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.Interdesign_photos_bynder", connectionProperties)

          }catch {
            case e: Exception =>
              println("exception while rolling back the transaction " + e.printStackTrace())
              throw e
          }
      }

    } else{
      println("current count in the todays file is zero")
      // Exit status 0 means a missing table or an empty day still counts as a successful run.
      System.exit(0)
    }

  }
}
