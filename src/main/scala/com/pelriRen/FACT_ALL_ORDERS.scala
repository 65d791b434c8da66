package com.pelriRen
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.SaveMode
import org.rogach.scallop._
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.sql.DriverManager
import org.apache.spark.sql.execution.datasources.jdbc._
import java.util.Properties

object FACT_ALL_ORDERS {
  
  def main(args: Array[String]): Unit = {

   // Both options are required. verify() runs in the constructor and again below, so a missing
   // option stops the job before any work.
   object Args extends ScallopConf(args) {
 
    val in1 = opt[String]("in1", required = true)          //source table
    val in2 = opt[String]("in2", required = true)
    verify()
   }
       
   Args.verify()
   val in1 = Args.in1()                                   //source table
   val bus_dt = Args.in2()                                   // business date that need to be pulled in to target from source table
    
  val encrypted_value = "+P5j7bXiyrYRyObuKEUIRPRBlSEDetAOeM0vfVTuN0L1Hwe1Zj9WxLDjIly07wEs9kqpHQhLDf872ZsTx9BkyVLTPCxnF0N4yEuFfFVDAPRD+15tt/hvQ26qB4Nkyv5tH3x2w8uDJEVI8GQvRQ6Z6w=="
  val decrypted_value = Encrypt_server.decrypt("my_key", encrypted_value)
  /**
   * split takes a regex, so the pipe must be escaped. The decrypted text needs at least three
   * pipe-separated fields, user, password and server, or indexing below throws.
   */
  val values = decrypted_value.split("\\|")
   
  val username = values(0)
  val password = values(1)
  /**
   * server_details is the JDBC URL prefix; user and password are appended to it to form jdbcUrl.
   */
  val server_details = values(2)
  
  /*connection properties with user, password and driver for the jdbc writer*/
    val connectionProperties = new Properties()
    connectionProperties.put("user", username)                                                  
    connectionProperties.put("password", password)
    connectionProperties.put("driver","com.microsoft.sqlserver.jdbc.SQLServerDriver")
  
    
    /*creating the spark session object and reading from hive so enabling the hive support*/
    val spark = SparkSession.builder().appName("FACT_ALL_ORDERS").enableHiveSupport().getOrCreate()
    
    
    /* URI of the backend database to which to connect*/
    val jdbcUrl = s"$server_details;user=$username;password=$password"
    
    // url : This is spark native jdbc option to connect to a jdbc connection 
    // dbtable: Table or sql that can be ran on a database that has been provided in the url
    // driver : provided the driver of a jdbc connection to connect to sql server
    
    /*parsing the incoming batch date*/
    val format = new SimpleDateFormat("yyyyMMdd")
    // bus_dt must match yyyyMMdd or parse throws ParseException and the job stops.
    val date = format.parse(bus_dt)
    val bus_dt1 = new Timestamp(date.getTime)
    
    /*intgn_date_condition : is where condition dynamically built on the business date
    source_tbl : is to build a query that needs to run on hive to get the data of that date from hive base table*/
    
    val intgn_date_condition = " where bus_dt= " +bus_dt +" and action_code='I'" 
    
    // bus_dt is placed into the where clause exactly as given, so only rows for that business date
    // with action_code 'I' are read. distinct drops rows identical across all selected columns.
    val source_tbl = s"""select distinct amazon_order_id
                          ,merchant_order_id
                          ,purchase_date
                          ,last_updated_date
                          ,order_status
                          ,fulfillment_channel
                          ,sales_channel
                          ,order_channel
                          ,url
                          ,ship_service_level
                          ,product_name 
                          ,sku
                          ,asin
                          ,item_status
                          ,quantity
                          ,currency
                          ,item_price
                          ,item_tax
                          ,shipping_price
                          ,shipping_tax
                          ,gift_wrap_price
                          ,gift_wrap_tax
                          ,item_promotion_discount
                          ,ship_promotion_discount
                          ,ship_city
                          ,ship_state
                          ,ship_postal_code
                          ,ship_country
                          ,promotion_ids
                          ,is_business_order
                          ,purchase_order_number
                          ,price_designation
                   from $in1$intgn_date_condition"""
                   
    println(s"""source table query is *************************************************************************$source_tbl""")
    val orders = spark.sql(source_tbl)
    orders.createOrReplaceTempView("orders")                         // using as temp table
    
   /* Final_Query is to apply transform spark sql logic to get the data in right format*/
    val final_query =s""" select md5(sku) as product_id
                            ,md5(concat_ws(",",sku,asin)) as Platform_Product_ID
                            ,cast(purchase_date as date) as date
                            ,md5('AMZ-US') as platform_id
                            ,md5(amazon_order_id) as Platform_order_id
                            ,merchant_order_id
                            ,cast(purchase_date as date) as purchase_date
                            ,cast(last_updated_date as date) as last_updated_date
                            ,order_status
                            ,item_status
                            ,fulfillment_channel
                            ,sales_channel
                            ,order_channel
                            ,ship_service_level
                            ,quantity
                            ,currency
                            ,item_price
                            ,item_tax
                            ,shipping_price
                            ,shipping_tax
                            ,gift_wrap_price
                            ,gift_wrap_tax
                            ,item_promotion_discount
                            ,ship_promotion_discount 
                   from  (select sku
                             , asin
                             ,amazon_order_id
                             ,merchant_order_id
                             ,last_updated_date
                             ,order_status
                             ,item_status
                             ,fulfillment_channel
                             ,sales_channel
                             ,order_channel
                             ,ship_service_level
                             ,cast( purchase_date as date ) as purchase_date 
                             ,cast(quantity as int) as quantity 
                             ,currency as currency
                             ,cast(item_price as decimal(12,2)) as item_price
                             ,coalesce(cast( item_tax as decimal(12,2)),0) as item_tax 
                             ,coalesce(cast(shipping_price as decimal(12,2)),0) as shipping_price
                             ,coalesce(cast(shipping_tax  as decimal(12,2)),0) as shipping_tax
                             ,coalesce(cast(gift_wrap_price  as decimal(12,2)),0) as gift_wrap_price
                             ,coalesce(cast(gift_wrap_tax  as decimal(12,2)),0) as gift_wrap_tax
                             ,coalesce(cast(item_promotion_discount  as decimal(12,2)),0) as item_promotion_discount
                             ,coalesce(cast(ship_promotion_discount as decimal(12,2)) ,0) as ship_promotion_discount 
                    from orders) a"""
                  // fnl is persisted because it is used twice, by take(1) and by the write. Without
                  // this the full query would run again for the write.
                  val fnl = spark.sql(final_query).persist()
                    println(s"""the final query is **************************************************************$final_query""")
   
  /*if the table exists in sql server and the day has data, append the data frame to that table else print a message and
    exit*/
    
    val connection = DriverManager.getConnection(jdbcUrl,username,password)
    // These options serve only the existence check. dbtable must name the same table as the write
    // below.
    val options =  new JdbcOptionsInWrite(Map("url" -> jdbcUrl,
    "dbtable" -> s"mdesign.FACT_ALL_ORDERS",
    "driver" -> "com.microsoft.sqlserver.jdbc.SQLServerDriver"))
    val table_existing = JdbcUtils.tableExists(connection,options)
    
    // take(1) shows whether any row exists without counting the whole result.
    val Curr_day_count = fnl.take(1)
    // Rows are appended only when the target table already exists and the day has data.
    if(table_existing && Curr_day_count.length > 0 )  {
      fnl.write.mode(SaveMode.Append).jdbc(jdbcUrl,s"mdesign.FACT_ALL_ORDERS",connectionProperties)}
      else{
        println("current count in the todays file is zero")
        // Exit status 0 reports a missing table or an empty day as success to the caller.
        System.exit(0)
      }
         
    }   
 }
