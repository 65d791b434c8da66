package com.pelriRen

import org.apache.spark.sql.SparkSession
import java.sql.DriverManager;

import org.rogach.scallop._
import java.text.SimpleDateFormat
import java.sql.Timestamp
import java.util.Properties

import org.apache.spark.sql.SaveMode

import org.apache.spark.sql.execution.datasources.jdbc.{JdbcOptionsInWrite, JdbcUtils}

object PRODUCT_X_CUSTOMER {

  def main (args: Array[String]) {

     //1. Get and Validate the input arguments by using Scallop options
     object Args extends ScallopConf(args) {
     // Scallop exits with an error if --in1 or --in2 is missing, so nothing below runs without
     // both.
     val in1 = opt[String]("in1",required = true)
     val in2 = opt[String]("in2",required = true)
     verify()
    }

     Args.verify()
     val in_path =Args.in1.apply()
     val bus_dt = Args.in2.apply()


    //2.Decrypting the credential values by using Encrypt_server
     val encrypted_value="+P5j7bXiyrYRyObuKEUIRPRBlSEDetAOeM0vfVTuN0L1Hwe1Zj9WxLDjIly07wEs9kqpHQhLDf872ZsTx9BkyVLTPCxnF0N4yEuFfFVDAPRD+15tt/hvQ26qB4Nkyv5tH3x2w8uDJEVI8GQvRQ6Z6w=="
     val decrypted_value = Encrypt_server.decrypt("my_key",encrypted_value)

    // 3. storing the credential values into connection properties to connect to sql server using jdbc
     val values = decrypted_value.split("\\|")
    // The decrypted text must hold at least three pipe-separated fields (user, password, server);
    // fewer throws ArrayIndexOutOfBoundsException.
    val username = values(0)
    val password = values(1)
    val server_details = values(2)
    val connectionProperties = new Properties()
    connectionProperties put("user",username);
    connectionProperties put("password",password);
    connectionProperties put("driver","com.microsoft.sqlserver.jdbc.SQLServerDriver")

    // Initiating the spark session with the App name
      val spark = SparkSession.builder().appName("PRODUCT_X_CUSTOMER").enableHiveSupport().getOrCreate()

     import spark.implicits._

     val jdbcUrl=s"""$server_details;user=$username;password=$password"""//sql server Connection String

      val format = new SimpleDateFormat("yyyyMMdd")
      // This parse throws ParseException, ending the job, unless in2 starts with yyyyMMdd digits.
      val date = format.parse(bus_dt)
      val Curday = new Timestamp(date.getTime)

     // bus_dt goes into the filter unquoted, so the literal is compared as a number.
     val intgn_date_condition = " where bus_dt= " +bus_dt
    
    // Selecting the required columns as per PRODUCT_X_CUSTOMER metadata from INPUT table
     val source_tbl = "select  \n                          distinct sku\n                          ,recipient_name\n                          ,ship_address_1\n                          ,ship_address_2\n                          ,ship_address_3\n                          ,ship_postal_code\n                          ,ship_country\n                          ,ship_city\n                    from " +in_path+ intgn_date_condition

    // in1 is a table name placed after FROM, not a file path.
    val customer = spark.sql(source_tbl)

    customer.createOrReplaceTempView("customers")

    // Using the column values used to extract surrogate keys of the tables to identify unique records 
    val sql_query =
      """select md5(sku) as Product_id
      ,md5(concat_ws(",",recipient_name,ship_address_1, ship_address_2 ,ship_address_3,ship_postal_code,ship_country ,ship_city)) as Customer_ID 
       from customers"""

    // storing the selected columns into a Dataframe
    val fnl = spark.sql(sql_query)

    //Truncate statement to truncate the PRODUCT_X_CUSTOMER table
    val trunc_query="truncate table mdesign.PRODUCT_X_CUSTOMER"

    // df1 is the data written back if the new load fails.
    lazy val df1 = spark.read.jdbc(jdbcUrl,"mdesign.PRODUCT_X_CUSTOMER",connectionProperties).persist()

    val connection = DriverManager.getConnection(jdbcUrl,username,password)

    // get the option object using JDBCOptions method to check whether the PRODUCT_X_CUSTOMER table exists in the sql server database
    val options = new JdbcOptionsInWrite(Map("url"->jdbcUrl,"dbtable"-> "mdesign.PRODUCT_X_CUSTOMER", "driver"->"com.microsoft.sqlserver.jdbc.SQLServerDriver"))

    val table_existing = JdbcUtils.tableExists(connection,options)

    // take(1) fetches at most one row, enough to tell empty from non-empty without a full count.
    val Curr_day_count = fnl.take(1)

    // If table exists , the count of rows in dataframe>0 then truncate the target Table and append the O/P values
    if(table_existing && Curr_day_count.length>0){

      // This runs outside the try, so a failed truncate stops the job before anything is written.
      println("Mapdw Record count"+df1.count())
      JdbcUtils.truncateTable(connection,options)
      try {
        // Append keeps the SQL Server table definition; Overwrite would drop and recreate the
        // table.
        fnl.write.mode(SaveMode.Append).jdbc(jdbcUrl,"mdesign.PRODUCT_X_CUSTOMER",connectionProperties)

      }
      catch {
        // A failed load fails the job: the earlier rows are restored and the exception rethrown.
        case e: Exception=>
          try {
          //If the write fails, restore the previously stored table data
            JdbcUtils.truncateTable(connection,options)
            df1.write.mode(SaveMode.Append).jdbc(jdbcUrl,"mdesign.PRODUCT_X_CUSTOMER",connectionProperties)
        }
        catch {
          case e : Exception =>
            println("exception while rolling back the transaction " +e.printStackTrace())
        }
        throw e
      }
    }

    else{
      println ("current count in the todays file is zero")
      // Also reached when the target table is missing, and still exits with status 0.
      System.exit(0)
    }

    }
}
