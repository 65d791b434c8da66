/*
 * Copies every row of the Hive table named by --in1, keeps the latest row per sku and replaces a
 * MySQL table with the result. Source columns are renamed from their items_ prefixed lower-case
 * form to camel-case names. The --in2 date, written yyyyMMdd, is stamped on each output row as
 * both effective start and end dates, and it does not filter the source. Two counts run. The first
 * scans the whole source table, and the second materialises the persisted result before the JDBC
 * write reuses it.
 */
package com.pelriRen

import org.apache.spark.sql.{SaveMode, SparkSession}
import java.util.Properties

import scala.math.Ordering.String
import org.rogach.scallop._
import java.text.SimpleDateFormat
import java.sql.Timestamp

object Fedex_items {
  def main(args: Array[String]): Unit = {

    // Both options are required strings; Scallop stops with an error when either one is absent.
    object Args extends ScallopConf(args) {
      val in1 = opt[String]("in1", required = true)
      val in2 = opt[String]("in2", required = true)
      verify()
    }

    Args.verify()

    val in1 = Args.in1()
    // bus_dt must be eight digits, year then month then day, because both SimpleDateFormat and the
    // unix_timestamp calls in the query parse it with the pattern yyyyMMdd.
    val bus_dt = Args.in2()
    val connectionProperties = new Properties()
    connectionProperties.put("user", "<db-user>")
    connectionProperties.put("password", "<db-password>")
    connectionProperties.put("driver" , "com.mysql.jdbc.Driver")
    // For JDBC writes Spark treats numPartitions as a cap on concurrent connections; 20 output
    // partitions stay under 50, so none are merged.
    connectionProperties.put("numPartitions", "50")
    connectionProperties.put("fetchSize", "10000")

    val spark = SparkSession.builder()
      .appName("Fedex_items")
      .enableHiveSupport()
      .getOrCreate()

    import spark.implicits._

    val jdbcUrl="jdbc:mysql://db.example:3306/data_mart?useServerPrepStmts=false&rewriteBatchedStatements=true"

    val format = new SimpleDateFormat("yyyyMMdd")

    // Parsing fails with ParseException when in2 cannot be read as a date, which stops the job
    // before any query runs.
    val date = format.parse(bus_dt)
    val bus_dt_ts = new Timestamp(date.getTime)

    // No where clause is added here, so every row of the source table goes into the deduplication.
    val source_tbl = s""" select * from ${in1}"""
    println("source table query is *************************************************************************"+source_tbl)
    val fedex_items = spark.sql(source_tbl)

    // The query's from clause names this view; Spark resolves temp view names without regard to
    // case by default.
    fedex_items.createOrReplaceTempView("Fedex_Items")

   // This count runs a separate full scan of the source table, because the DataFrame is not
   // cached.
   println("the count of prod is ***************************************************************"+fedex_items.count())

    // keeps only the most recent row per sku
    val final_query=s"""select items_dim_id,requestIdentifier,transactionDate,success,itemId,dimensions_height,
      dimensions_length,dimensions_width,weight,sku,upc,itemCost,retailPrice,name,returnItemInfo_serialNumber,
      returnItemInfo_countryOfOriginRequired,returnItemInfo_returnable,returnItemInfo_destination,returnItemInfo_requireRepCapture,
      returnItemInfo_casPackingSku,battery,fragile,hazardMaterial,liquid,perishable,productCategory,barCodeMarked,variants,
      serializationRequired,batchLotRequired,polyBagRequired,shipAlone,internationalShipping,caseDetails,effective_start_date,
      effective_end_date,run_instance_id
      ,row_number() over(partition by 100 order by record_number) as record_number from (select md5(concat_ws(",",requestidentifier,items_sku,transactiondate)) as items_dim_id
      ,requestidentifier as requestIdentifier
      ,transactiondate as transactionDate
      ,success as success
      ,items_itemid as itemId
      ,items_dimensions_height  as dimensions_height
      ,items_dimensions_length as dimensions_length
      ,items_dimensions_width as dimensions_width
      ,items_weight as weight
      ,items_sku as sku
      ,items_upc as upc
      ,items_itemcost as itemCost
      ,items_retailprice as retailPrice
      ,items_name as name
      ,items_returniteminfo_serialnumber as returnItemInfo_serialNumber
      ,items_returniteminfo_countryoforiginrequired as returnItemInfo_countryOfOriginRequired
      ,items_returniteminfo_returnable as returnItemInfo_returnable
      ,items_returniteminfo_destination as returnItemInfo_destination
      ,items_returniteminfo_requirerepcapture as returnItemInfo_requireRepCapture
      ,items_returniteminfo_caspackingsku as returnItemInfo_casPackingSku
      ,items_battery as battery
      ,items_fragile as fragile
      ,items_hazardmaterial as hazardMaterial
      ,items_liquid as liquid
      ,items_perishable as perishable
      ,items_productcategory as productCategory
      ,items_barcodemarked as barCodeMarked
      ,items_variants as variants
      ,items_serializationrequired as serializationRequired
      ,items_batchlotrequired as batchLotRequired
      ,items_polybagrequired  as polyBagRequired
      ,items_shipalone as shipAlone
      ,items_internationalshipping as internationalShipping
      ,items_casedetails as caseDetails
      ,CAST(from_unixtime(unix_timestamp('$bus_dt','yyyyMMdd'),'yyyy-MM-dd') as timestamp) as effective_start_date
     ,CAST(from_unixtime(unix_timestamp('$bus_dt','yyyyMMdd'),'yyyy-MM-dd') as timestamp) as effective_end_date
      ,'123456' as run_instance_id
     ,row_number() over(partition by 100 order by items_sku) as record_number,
     row_number() over(partition by items_sku order by transactiondate desc) as rowno
       from Fedex_Items)tbl where tbl.rowno=1 """

    println("the final query is **************************************************************"+final_query)
    // Inside the query, items_dim_id is an md5 over the request id, sku and transaction date
    // joined by commas, and concat_ws skips any of them that is null. The outer row_number has a
    // constant partition, so it gives the rows kept per sku consecutive numbers from 1 in sku
    // order.
    val op = spark.sql(final_query).repartition(20).persist()

    // Counting fills the persisted cache with all 20 partitions, so the write below reads them
    // from memory rather than running the query again.
    println("op count"+op.count())

    // With SaveMode.Overwrite the target table's previous contents are replaced by this result.
    op.write.mode(SaveMode.Overwrite).jdbc(jdbcUrl,"data_mart.fedex_items_latest",connectionProperties)

  }

}
