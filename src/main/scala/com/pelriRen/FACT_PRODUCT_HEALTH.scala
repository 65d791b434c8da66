/*
 * Loads one business date of product inventory and sales snapshot rows from a lake table into a
 * SQL Server table, and adds each product's sales rank from one, seven and thirty days earlier,
 * read from that same target table. The login and the server part of the JDBC URL come from a
 * decrypted '|'-separated string. The lake table name and the yyyyMMdd date come from the command
 * line. Control runs straight through main: parse the arguments, query the lake, read the target
 * over JDBC, join, then replace the target's contents. The replace step truncates and appends, and
 * if the append fails it writes a cached copy of the earlier contents back.
 */
package com.pelriRen

import java.sql.{Connection, DriverManager}
import java.util.Properties
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}
import java.sql.Timestamp
import org.rogach.scallop._

object FACT_PRODUCT_HEALTH {
  def main(args: Array[String]) {
    
    //Loading command line arguments into `Args`
    object Args extends ScallopConf(args) {
      /**
       * The value is placed unquoted after "from" in the lake query, so it must be a table name
       * that Spark SQL can resolve.
       */
      val in1 = opt[String]("in1", required=true)  // argument 1
      /**
       * A business date in yyyyMMdd form; it is used raw in the lake filter and reformatted for
       * the date arithmetic against the target.
       */
      val in2 = opt[String]("in2", required=true)  // argument 2 
      
      verify()
    }
    // The first reference to Args initializes the nested object, which parses args and runs its
    // own verify. A missing --in1 or --in2 therefore stops the job before any Spark or database
    // work.
    Args.verify()
    
    val in1 : String= Args.in1() //argument1
    val bus_dt : String = Args.in2() //argument2
    
    
    val encrypted_value = "+P5j7bXiyrYRyObuKEUIRPRBlSEDetAOeM0vfVTuN0L1Hwe1Zj9WxLDjIly07wEs9kqpHQhLDf872ZsTx9BkyVLTPCxnF0N4yEuFfFVDAPRD+15tt/hvQ26qB4Nkyv5tH3x2w8uDJEVI8GQvRQ6Z6w=="
              val decrypted_value = Encrypt_server.decrypt("my_key",encrypted_value)
              // The decrypted text must hold at least three '|'-separated fields, in the order
              // user, password, server part. With fewer fields, the index reads below throw
              // ArrayIndexOutOfBoundsException.
              val values = decrypted_value.split("\\|")
              val username = values(0)
              val password = values(1)
              val server_details = values(2)
              
              
             //Setting connection properties and building SparkSession
              val connectionProperties = new Properties()
              // These properties are passed to every spark.read.jdbc and DataFrame write call
              // below.
              connectionProperties.put("user",username)
              connectionProperties.put("password",password)
              // Names the SQL Server JDBC driver class, which must be on the classpath.
              connectionProperties.put("driver","com.microsoft.sqlserver.jdbc.SQLServerDriver")
              
              
           
              // Hive support lets spark.sql resolve the lake table named by in1 through the
              // metastore.
              val spark = SparkSession.builder.appName("FACT_PRODUCT_HEALTH").enableHiveSupport().getOrCreate()
              // Appends the login to the server part as ;key=value pairs in SQL Server URL syntax.
              // The same URL serves DriverManager and the Spark JDBC reader and writer.
              val jdbcUrl = s"${server_details};user=${username};password=${password}"
              
              
    /*function to convert business date from yyyyMMdd format into yyyy-MM-dd format*/
              
      val format1 = new java.text.SimpleDateFormat("yyyyMMdd")
      val newformat = new java.text.SimpleDateFormat("yyyy-MM-dd")
      
      // A string that does not parse as yyyyMMdd throws ParseException and ends the job here.
      // SimpleDateFormat is lenient by default, so out-of-range day or month values roll over
      // instead of failing.
      val bus_date1 = format1.parse(bus_dt)
      // The yyyy-MM-dd form is what Spark SQL's cast to date in the sales-rank lookups accepts.
      val bus_date = newformat.format(bus_date1)
      print("the bus date is ************************************************************************"+ bus_date)
      val bus_dt_ts = new Timestamp(bus_date1.getTime() )
      
    // Compares the lake's bus_dt column with the raw yyyyMMdd argument without quotes, so the lake
    // column is matched against a numeric literal.
    val intgn_date_condition = " where bus_dt=" + s" $bus_dt" //where condition for fetching data of the corresponding date from lake 
    
 /*following is the query for fetching data from lake for the business date */
    
            val source_tbl = s"""select distinct sku
                              ,snapshot_date
                              ,fnsku
                              ,asin
                              ,product_name
                              ,condition
                              ,sales_rank
                              ,product_group
                              ,total_quantity
                              ,sellable_quantity
                              ,unsellable_quantity
                              ,inv_age_0_to_90_days
                              ,inv_age_91_to_180_days
                              ,inv_age_181_to_270_days
                              ,inv_age_271_to_365_days
                              ,inv_age_365_plus_days
                              ,units_shipped_last_24_hrs
                              ,units_shipped_last_7_days
                              ,units_shipped_last_30_days
                              ,units_shipped_last_90_days
                              ,units_shipped_last_180_days
                              ,units_shipped_last_365_days
                              ,weeks_of_cover_t7
                              ,weeks_of_cover_t30
                              ,weeks_of_cover_t90
                              ,weeks_of_cover_t180
                              ,weeks_of_cover_t365
                              ,num_afn_new_sellers
                              ,num_afn_used_sellers
                              ,currency
                              ,your_price
                              ,sales_price
                              ,lowest_afn_new_price
                              ,lowest_afn_used_price
                              ,lowest_mfn_new_price
                              ,lowest_mfn_used_price
                              ,qty_to_be_charged_ltsf_12_mo
                              ,qty_in_long_term_storage_program
                              ,qty_with_removals_in_progress
                              ,projected_ltsf_12_mo
                              ,per_unit_volume
                              ,is_hazmat
                              ,in_bound_quantity
                              ,asin_limit
                              ,inbound_recommend_quantity
                              ,qty_to_be_charged_ltsf_6_mo
                              ,projected_ltsf_6_mo
                        from $in1""" + intgn_date_condition 
           
           println("source table query is *************************************************************************"+source_tbl)                  
                              
                              
                     
           
           // Only rows of the requested date are fetched, and distinct over all listed columns
           // drops exact duplicates.
           val azfact : DataFrame = spark.sql(source_tbl) // data fetched from the lake for business date
           // The view name "fact" is the alias the final join query reads from.
           azfact.createOrReplaceTempView("fact")
           
           
           
           // Reads the whole target table over JDBC. It is persisted because the three lookups
           // below all scan it.
           val fact_prod_health : DataFrame = spark.read.jdbc(jdbcUrl,"mdesign.FACT_PRODUCT_HEALTH",connectionProperties) //reading from target    
           fact_prod_health.persist()
           fact_prod_health.createOrReplaceTempView("fact_db")
           
           /*following dataframes are to get the sales rank of yesterday, last week and last month from target */
           val daily : DataFrame = spark.sql(s"""select * from fact_db where date = date_sub(cast('$bus_date' as date),1)""") 
           val week : DataFrame = spark.sql(s"""select * from fact_db where date = date_sub(cast('$bus_date' as date),7)""")
           val month : DataFrame = spark.sql(s"""select * from fact_db where date = date_sub(cast('$bus_date' as date),30)""")
           
            daily.createOrReplaceTempView("daily")
            week.createOrReplaceTempView("week")
            // The views daily, week and month are the d, w and m aliases in the final query.
            month.createOrReplaceTempView("month")
           
           
           /*following query is to join data fetched from lake with the sales rank data fetched from the target*/
           val final_query="""select md5(fact.sku) as product_id
      ,md5(concat_ws(",",fact.sku,fact.asin,fact.product_group)) as Platform_Product_ID
      ,cast(fact.snapshot_date as date) as date  
      ,md5('AMZ-US') as platform_id
      ,dayofweek(cast(fact.snapshot_date as date)) as day_of_week
      ,fact.product_group as product_group
      ,fact.sales_rank as sales_rank,d.sales_rank as sales_rank_yesterday 
      ,w.sales_rank as sales_rank_last_week_day
      ,m.sales_rank as sales_rank_last_month_day,cast(fact.total_quantity as int ) as  total_quantity
      ,cast(fact.sellable_quantity as int ) as  sellable_quantity,cast(fact.unsellable_quantity as int ) as  unsellable_quantity
      ,cast(fact.inv_age_0_to_90_days as int ) as  inv_age_0_to_90_days
      ,cast(fact.inv_age_91_to_180_days as int ) as  inv_age_91_to_180_days
      ,cast(fact.inv_age_181_to_270_days as int ) as  inv_age_181_to_270_days
      ,cast(fact.inv_age_271_to_365_days as int ) as  inv_age_271_to_365_days
      ,cast(fact.inv_age_365_plus_days as int ) as  inv_age_365_plus_days
      ,cast(fact.units_shipped_last_24_hrs as int ) as  units_shipped_last_24_hrs
      ,cast(fact.units_shipped_last_7_days as int ) as  units_shipped_last_7_days
      ,cast(fact.units_shipped_last_30_days as int ) as  units_shipped_last_30_days
      ,cast(fact.units_shipped_last_90_days as int ) as  units_shipped_last_90_days
      ,cast(fact.units_shipped_last_180_days as int ) as  units_shipped_last_180_days
      ,cast(fact.units_shipped_last_365_days as int ) as  units_shipped_last_365_days
      ,cast(fact.weeks_of_cover_t7 as int ) as  weeks_of_cover_t7
      ,cast(fact.weeks_of_cover_t30 as int ) as  weeks_of_cover_t30
      ,cast(fact.weeks_of_cover_t90 as int ) as  weeks_of_cover_t90
      ,cast(fact.weeks_of_cover_t180 as int ) as  weeks_of_cover_t180
      ,cast(fact.weeks_of_cover_t365 as int ) as  weeks_of_cover_t365
      ,cast(fact.num_afn_new_sellers as int ) as  num_afn_new_sellers
      ,cast(fact.num_afn_used_sellers as int ) as  num_afn_used_sellers
      ,fact.currency as  currency
      ,cast(fact.your_price as decimal(12,2) ) as  your_price
      ,cast(fact.sales_price  as decimal(12,2)) as  sales_price
      ,cast(fact.lowest_afn_new_price  as decimal(12,2) ) as  lowest_afn_new_price
      ,cast(fact.lowest_afn_used_price as decimal(12,2) ) as  lowest_afn_used_price
      ,cast(fact.lowest_mfn_new_price as decimal(12,2) ) as  lowest_mfn_new_price
      ,cast(fact.lowest_mfn_used_price as decimal(12,2) ) as  lowest_mfn_used_price
      ,cast(fact.qty_to_be_charged_ltsf_12_mo as int ) as  qty_to_be_charged_ltsf_12_mo
      ,cast(fact.qty_in_long_term_storage_program as int ) as  qty_in_long_term_storage_program
      ,cast(fact.qty_with_removals_in_progress as int ) as  qty_with_removals_in_progress
      ,cast(fact.projected_ltsf_12_mo as int ) as  projected_ltsf_12_mo
      ,cast(fact.per_unit_volume as int ) as  per_unit_volume
      ,fact.is_hazmat  as  is_hazmat
      ,cast(fact.in_bound_quantity as int ) as  in_bound_quantity
      ,cast(fact.asin_limit as int ) as asin_limit
      ,cast(fact.inbound_recommend_quantity as int ) as  inbound_recommend_quantity
      ,cast(fact.qty_to_be_charged_ltsf_6_mo as int ) as  qty_to_be_charged_ltsf_6_mo
      ,cast(fact.projected_ltsf_6_mo as int ) as  projected_ltsf_6_mo 
    from fact left join daily d on md5(fact.sku)=d.product_id left join week w 
    on md5(fact.sku) = w.product_id left join month m on md5(fact.sku) = m.product_id""" 
    

    
             // The target is matched on product_id = md5(fact.sku), which is how this query itself
             // builds product_id. Left joins keep every lake row and leave a prior rank null when
             // no target row exists for that offset. If the target holds several rows for one
             // product on a looked-up date, the lake row is repeated once per match. concat_ws
             // skips null parts when Platform_Product_ID is built, and dayofweek returns 1 for
             // Sunday through 7 for Saturday.
             val fnl = spark.sql(final_query).persist()  
              
       /*process to load data into target*/
      val trunc_query = "truncate table mdesign.FACT_PRODUCT_HEALTH"
      // Being lazy, this read runs only inside the load branch, so an early exit costs no extra
      // read.
      lazy val df1 : DataFrame = spark.read.jdbc(jdbcUrl,"mdesign.FACT_PRODUCT_HEALTH",connectionProperties).persist() //copying data from target to handle transactionality
      // A direct JDBC connection for the JdbcUtils existence check and truncations. The Spark
      // writes open their own connections.
      val connection : Connection = DriverManager.getConnection(jdbcUrl, username, password)
                                  // JdbcUtils needs the url and table carried in a write-options
                                  // object.
                                  val options = new org.apache.spark.sql.execution.datasources.jdbc.JdbcOptionsInWrite(Map("url" -> jdbcUrl, 
                                                  "dbtable" -> s"mdesign.FACT_PRODUCT_HEALTH",
                                                  "driver"->"com.microsoft.sqlserver.jdbc.SQLServerDriver"))
                                                  
                                  val table_existing = org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils.tableExists(connection, options)

                                 
                                  // take(1) checks for at least one result row without counting
                                  // the whole result.
                                  val Curr_day_count = fnl.take(1)
                                 
                                 // Nothing is written when the table is missing or the query gave
                                 // no rows. Both cases reach the else branch.
                                 if (table_existing && Curr_day_count.length >0) {
                                  
                                   // count() materializes the persisted copy of the current
                                   // contents before truncation, so the restore path has rows to
                                   // write back.
                                   println("Mapdw Record count"+df1.count())
                                   // Truncate and then append replaces the whole table, so after
                                   // success it holds exactly the rows of fnl.
                                   org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils.truncateTable(connection, options)
                                 try {                                   
                                   // The write evaluates fnl. The truncation has already happened,
                                   // so an exception here leaves the table empty or partly loaded.
                                   fnl.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.FACT_PRODUCT_HEALTH", connectionProperties)
                                 }
                                 catch {
                                   case e: Exception =>
                                     try {
                                      // The restore truncates again to clear any partly written
                                      // rows, then appends the cached copy of the earlier
                                      // contents.
                                      org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils.truncateTable(connection, options)
                                        df1.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.FACT_PRODUCT_HEALTH", connectionProperties)
                                     }
                                     catch {
                                       case e: Exception =>
                                       // A failed restore is printed; the load's own error is
                                       // rethrown below.
                                       println("exception while rolling back the transaction "+ e.printStackTrace())

                                     }
                                     // Here e is the load's exception, since the inner catch's e
                                     // is out of scope. The job fails even after a successful
                                     // restore.
                                     throw e
                                 }
                                 }
                                  else {
                                   println("current count in the todays file is zero")
                                   // Ends the JVM with status 0, so a missing table or an empty
                                   // day reports success to the caller.
                                   System.exit(0)
                                 }
  
  }
  }
