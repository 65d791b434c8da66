/*
 * Rebuilds the product dimension table in SQL Server from Hive data for a single business date. It
 * decrypts the connection details, selects distinct product rows for that date, and joins them to
 * the earliest inventory date per seller SKU. Each row gets hashed keys, a fixed open-ended
 * effective period and a sequential record number. The target table is read and cached, then
 * truncated and refilled. If the write fails, the cached rows are written back and the error is
 * rethrown.
 */
package com.pelriRen

import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.SparkSession
import java.sql.{Connection, DriverManager}
import java.sql.Timestamp
import java.text.SimpleDateFormat
import org.rogach.scallop._;
import java.util.Properties
import org.apache.spark.sql.execution.datasources.jdbc.JdbcOptionsInWrite
import org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils
import com.pelriRen.Encrypt_server;

object DIM_PRODUCT_PTFRM {
  
  def main(args: Array[String]) = {

    // All three options are required, so a missing one stops the job here. in1 is the product
    // source table, in2 is the inventory table, and in3 is the business date as yyyyMMdd.
    object Args extends ScallopConf(args) {
      val in1 = opt[String]("in1", required = true)
      val in2 = opt[String]("in2", required = true)
      val in3 = opt[String]("in3", required = true)
      verify()
    }
    Args.verify();

    /* Declare variables and store the runtime arguments in it - starts */
    val in_path = Args.in1()
    val in_path2 = Args.in2()
    val bus_dt = Args.in3()
    /* Declare variables and store the runtime arguments in it - ends */
    
    /* Decrypt database details: user name, password and server */
    val encrypted_value = "+P5j7bXiyrYRyObuKEUIRPRBlSEDetAOeM0vfVTuN0L1Hwe1Zj9WxLDjIly07wEs9kqpHQhLDf872ZsTx9BkyVLTPCxnF0N4yEuFfFVDAPRD+15tt/hvQ26qB4Nkyv5tH3x2w8uDJEVI8GQvRQ6Z6w==";
    val decrypted_value = Encrypt_server.decrypt("my_key",encrypted_value)
    // The decrypted text must hold at least three pipe-separated fields: user, password and
    // server. Fewer fields throw an index error on the lines below.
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
    val spark = (SparkSession.builder().appName("DIM_PRODUCT_PTFRM").enableHiveSupport().getOrCreate())
    // The user and password are appended to the server string as semicolon-separated URL
    // properties. The same credentials are also in connectionProperties for the Spark JDBC calls.
    val jdbcUrl = s"${server_details};user=${username};password=${password}"

    import spark.implicits._

    
    /* Parse the business date */    
    val format = new SimpleDateFormat("yyyyMMdd") 
    // A business date that does not parse as yyyyMMdd throws here, before any query runs.
    val date = format.parse(bus_dt)
    val timestamp = new Timestamp(date.getTime)
    
    /* Create a filter condition for the business date */
    val intgn_date_condition = " where bus_dt= " + bus_dt + ""
    // bus_dt is placed in the where clause without quotes, so the source table's bus_dt column is
    // compared to a numeric literal.
    val source_tbl = s"""""" + """select 
                            distinct seller_sku
                            ,asin1
                            ,asin2
                            ,asin3
                            ,item_name
                            ,item_description
                            ,open_date
                            ,image_url
                            ,item_is_marketplace
                            ,product_id_type
                            ,item_note
                            ,item_condition
                            ,will_ship_internationally
                            ,product_id
                            ,bid_for_featured_placement
                            ,add_delete
                            ,merchant_shipping_group
                       from """ + s"""${in_path}""" + intgn_date_condition
                       
    /* Create a view with data populated from the source table */
    val prod_pt = spark.sql(source_tbl)
    prod_pt.createOrReplaceTempView("prod")
    
    /* Get launch date from inventory table */
    val source_tb2 =  s"""""" + """select 
                            distinct sellersku
                            ,min(to_date(eff_strt_ts)) as launch_date 
                            from """ + s"""${in_path2}""" + intgn_date_condition + " group by sellersku"
    // Grouping by sellersku gives at most one launch date per SKU, the earliest eff_strt_ts day
    // for this business date, so the left join below never multiplies product rows.
    val prod_pt2 = spark.sql(source_tb2)
    // The final query reads the views "prod" and "fba_inv". Products with no inventory row get a
    // null launch date. record_number partitions by a constant, so every row gets one sequence
    // 1..n in seller_sku order.
    prod_pt2.createOrReplaceTempView("fba_inv")
    
    /* Create a SQL query to pull the required data for the target file */
    val sql_query = s"""""" + """select 
                          md5(concat_ws(",",pd.seller_sku,asin1)) as platform_product_id
                          ,md5(trim(pd.seller_sku)) as product_dim_id
                          ,pd.seller_sku as sku 
                          ,asin1 as PSIN
                          ,asin2 as PSIN2
                          ,asin3 as PSIN3 
                          ,item_name as Product_Name
                          ,item_description as product_description
                          ,'' as Product_Volume
                          ,fba.launch_date as Product_Launch_Date
                          ,'' as Product_decommission 
                          ,'' as Product_Decommission_Date
                          ,'' as Product_Deletion_Date
                          ,'' as Classification
                          ,image_url as Image 
                          ,md5('AMZ-US') as Platform_ID
                          ,item_is_marketplace as Product_is_Marketplace
                          ,product_id_type as  Product_Id_Type
                          ,item_note as Product_Note
                          ,item_condition as Product_Condition
                          ,will_ship_internationally as Product_ship_internationally_id
                          ,product_id as Product_Id
                          ,bid_for_featured_placement as Product_bid_for_feature
                          ,add_delete as Product_add_delete 
                          ,merchant_shipping_group as Product_Merchant_Shipping_Group
                          ,CAST(from_unixtime(unix_timestamp('""" + bus_dt + """','yyyyMMdd'),'yyyy-MM-dd') as timestamp) as effective_start_date
                          ,CAST('9999-12-31' AS TIMESTAMP) as effective_end_date
                          ,'12345' as run_instance_id
                          ,row_number() over(partition by 100 order by pd.seller_sku) as record_number 
                    from prod as pd left outer join fba_inv as fba on pd.seller_sku=fba.sellersku"""
    
    /* Create a data frame for sql output */
    val fnl = spark.sql(sql_query)
    
    /* Write data to target table - DIM_PRODUCT_PTFRM */
    
    val trunc_query = "truncate table mdesign.DIM_PRODUCT_PTFRM"
    
    // Because df1 is lazy, the table is not read until the count in the if branch. That count
    // fills the cache while the old rows still exist, which is what the rollback writes back.
    lazy val df1 = spark.read.jdbc(jdbcUrl, "mdesign.DIM_PRODUCT_PTFRM", connectionProperties).persist()
    val connection:Connection = DriverManager.getConnection(jdbcUrl, username, password)
    
    val options = new JdbcOptionsInWrite(Map(
   "url"->jdbcUrl,
   "dbtable"->"mdesign.DIM_PRODUCT_PTFRM",
   "driver" ->"com.microsoft.sqlserver.jdbc.SQLServerDriver"))
   // tableExists runs against the raw connection, using only the url and dbtable from these
   // options.
   val table_existing =  JdbcUtils.tableExists(connection, options)
   // At most one row is fetched, just enough to tell whether today's output is empty without
   // counting it all.
   val Curr_day_count = fnl.take(1)
      
   // Both conditions must hold. A missing target table and an empty result both fall to the exit
   // branch.
   if(table_existing ==true && Curr_day_count.size >0){
    println("Mapdw Record count"+df1.count())
    // The table is emptied before the append, so after success it holds only this run's rows.
    JdbcUtils.truncateTable(connection, options)
 try{
    fnl.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.DIM_PRODUCT_PTFRM", connectionProperties)
  } catch {
 // Restoring means truncating any partly appended rows, then appending the cached previous
 // contents.
 case e : Exception => try {
          
                 // restore the previous table contents
                 JdbcUtils.truncateTable(connection, options)
                  df1.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.DIM_PRODUCT_PTFRM", connectionProperties)
          } 
           catch {
          // A failed restore is only printed, so the table may be left partial. The original write
          // error is still rethrown below.
          case e : Exception =>  println("exception while rolling back the transaction " + e.printStackTrace())
      }
      // Rethrowing the write exception makes the job fail even when the restore succeeded.
      throw e
 }
   } else {
      println("current count in the todays file is zero")
      // Exit code 0 marks this skip as success for whatever launched the job.
      System.exit(0);
      
       } 
   }

}
