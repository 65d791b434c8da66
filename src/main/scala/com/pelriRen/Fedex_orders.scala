/*
 * Copies a Hive table named on the command line into a MySQL table, keeping one row per
 * fulfillment_sku. The table named by in1 is read through Spark SQL and registered as a temp view.
 * A query then renames its columns, stamps the in2 business date as both the effective start and
 * the effective end timestamp, and keeps the row with the latest transactiondate for each
 * fulfillment_sku. The result is cut into 20 partitions and cached, so the logged count and the
 * JDBC write share one computation, and it overwrites the target table.
 */
package com.pelriRen

import java.sql.Timestamp
import java.text.SimpleDateFormat

import org.apache.spark.sql._
import java.util.Properties

import org.rogach.scallop.ScallopConf

object Fedex_orders {
  def main(args: Array[String]): Unit = {

    // Both options are required strings, so verify() stops the job on a missing option before any
    // Spark work starts.
    object Args extends ScallopConf(args) {
      val in1 = opt[String]("in1", required = true)
      val in2 = opt[String]("in2", required = true)
      verify()
    }

    Args.verify()

    val in1 = Args.in1.apply()

    // in2 must be a business date in yyyyMMdd form; it is parsed below and also pasted as text
    // into the SQL.
    val bus_dt = Args.in2.apply()

    val connectionProperties = new Properties()
    connectionProperties.put("user","db_user")
    connectionProperties.put("password","<password>")
    connectionProperties.put("driver","com.mysql.jdbc.Driver")
    // Spark's JDBC writer uses numPartitions as a cap on concurrent connections, and 50 is above
    // the 20 partitions made later, so the write is not coalesced.
    connectionProperties.put("numPartitions","50")
    connectionProperties.put("fetchSize","10000")

    val spark = SparkSession.builder.appName("Fedex_orders").enableHiveSupport().getOrCreate()
    import spark.implicits._

    val jdbcUrl = "jdbc:mysql://mysql.example:3306/data_mart?useServerPrepStmts=false&rewriteBatchedStatements=true"
    val format = new SimpleDateFormat("yyyyMMdd")
    // The parse throws ParseException when in2 does not start with a yyyyMMdd date, so a bad date
    // stops the job before any query runs.
    val date = format.parse(bus_dt)

    val bus_dt_ts = new Timestamp(date.getTime)

    // in1 is concatenated unquoted, so it must be a table or view name that Spark SQL can resolve,
    // such as db.table.
    val source_tbl = "select * from " +in1

    println("source table query is *************************************************************************" + source_tbl)

    val fedex_orders = spark.sql(source_tbl)

    // final_query reads from this view name, so the view must be registered before that query
    // runs.
    fedex_orders.createOrReplaceTempView("Fedex_orders")

    // count() scans the whole source only to log its size.
    println("the count of prod is ***************************************************************" + fedex_orders.count())

    // keeps only the latest transaction per fulfillment_sku (rowno = 1)
    val final_query=
      "select orders_dim_id, requestIdentifier, transactionDate, paging_next, paging_previous, declaredvalue, \n      estimateddeliverydate, oexternalordernumber, facility, fedexorderid, holduntildate, orderdate, ordernumber, \n      orderstatus, ordertype, saleschannel, shipmethod, shiptype, destinationaddress_addressline1, destinationaddress_city, \n      destinationaddress_countrycode, destinationaddress_name, destinationaddress_phonenumber, destinationaddress_statecode, \n      destinationaddress_zipcode, ordernote, flmnt_numberofpallets, line_orderedqty, line_orderedqtyuom, line_sku, line_unitprice, \n      fulfillment_shipqty, fulfillment_shipqtyuom, fulfillment_sku, trackingdetails_carrier, trackingdetails_lpnnumber, \n      trackingdetails_originfacility, trackingdetails_shipdate, trackingdetails_tracknum, trackingdetails_trackurl, \n      trackingdetails_weight, trackingdetails_weightuom, fulfillment_serialnumbers, originfacilityaddress_addressline1, \n      originfacilityaddress_addressline2, originfacilityaddress_city, originfacilityaddress_countrycode, \n      originfacilityaddress_statecode, originfacilityaddress_zipcode, effective_start_date, effective_end_date, \n      run_instance_id, row_number() over(partition by 100 order by record_number) as record_number\n"+
        "FROM (select md5(concat_ws(\",\",order_ordernumber,order_ordernumber,fulfillment_sku)) as orders_dim_id\n" +
        "      ,requestidentifier as requestIdentifier\n" +
        "      ,transactiondate as transactionDate\n" +
        "      ,paging_next as paging_next\n" +
        "      ,paging_previous as paging_previous\n" +
        "      ,order_declaredvalue  as declaredvalue\n" +
        "      ,order_estimateddeliverydate as estimateddeliverydate\n" +
        "      ,order_externalordernumber as oexternalordernumber\n" +
        "      ,order_facility as facility\n" +
        "      ,order_fedexorderid as fedexorderid\n" +
        "      ,order_holduntildate as holduntildate\n" +
        "      ,order_orderdate as orderdate\n" +
        "      ,order_ordernumber as ordernumber\n" +
        "      ,order_orderstatus as orderstatus\n" +
        "      ,order_ordertype as ordertype\n" +
        "      ,order_saleschannel as saleschannel\n" +
        "      ,order_shipmethod as shipmethod\n" +
        "      ,order_shiptype as shiptype\n" +
        "      ,order_destinationaddress_addressline1 as destinationaddress_addressline1\n" +
        "      ,order_destinationaddress_city as destinationaddress_city\n" +
        "      ,order_destinationaddress_countrycode as destinationaddress_countrycode\n" +
        "      ,order_destinationaddress_name as destinationaddress_name\n" +
        "      ,order_destinationaddress_phonenumber as destinationaddress_phonenumber\n" +
        "      ,order_destinationaddress_statecode as destinationaddress_statecode\n" +
        "      ,order_destinationaddress_zipcode as destinationaddress_zipcode\n" +
        "      ,order_ordernote as ordernote\n" +
        "      ,order_flmnt_numberofpallets as flmnt_numberofpallets\n" +
        "      ,order_line_orderedqty as line_orderedqty\n" +
        "      ,order_line_orderedqtyuom as line_orderedqtyuom\n" +
        "      ,order_line_sku as line_sku\n" +
        "      ,order_line_unitprice  as line_unitprice\n" +
        "      ,fulfillment_shipqty as fulfillment_shipqty\n" +
        "      ,fulfillment_shipqtyuom as fulfillment_shipqtyuom\n" +
        "      ,fulfillment_sku as fulfillment_sku\n" +
        "      ,trackingdetails_carrier as trackingdetails_carrier\n" +
        "      ,trackingdetails_lpnnumber as trackingdetails_lpnnumber\n" +
        "      ,trackingdetails_originfacility as trackingdetails_originfacility\n" +
        "      ,trackingdetails_shipdate as trackingdetails_shipdate\n" +
        "      ,trackingdetails_tracknum as trackingdetails_tracknum\n" +
        "      ,trackingdetails_trackurl as trackingdetails_trackurl\n" +
        "      ,trackingdetails_weight as trackingdetails_weight\n" +
        "      ,trackingdetails_weightuom as trackingdetails_weightuom\n" +
        "      ,fulfillment_serialnumbers as fulfillment_serialnumbers\n" +
        "      ,originfacilityaddress_addressline1 as originfacilityaddress_addressline1\n" +
        "      ,originfacilityaddress_addressline2 as originfacilityaddress_addressline2\n" +
        "      ,originfacilityaddress_city as originfacilityaddress_city\n" +
        "      ,originfacilityaddress_countrycode as originfacilityaddress_countrycode\n" +
        "      ,originfacilityaddress_statecode as originfacilityaddress_statecode\n" +
        "      ,originfacilityaddress_zipcode as originfacilityaddress_zipcode\n" +
        "      ,CAST(from_unixtime(unix_timestamp('" + bus_dt + "','yyyyMMdd'),'yyyy-MM-dd') as timestamp) as effective_start_date\n" +
        "     ,CAST(from_unixtime(unix_timestamp('" + bus_dt + "','yyyyMMdd'),'yyyy-MM-dd') as timestamp) as effective_end_date\n" +
        "      ,'123456' as run_instance_id\n" +
        "     ,row_number() over(partition by 100 order by fulfillment_sku) as record_number,\n" +
        "     row_number() over(partition by fulfillment_sku order by transactiondate desc) as rowno\n" +
        "       from Fedex_orders)tbl where tbl.rowno=1"
    // orders_dim_id is the md5 of "ordernumber,ordernumber,sku" (concat_ws drops nulls). The
    // effective dates turn yyyyMMdd into yyyy-MM-dd and cast it, which gives midnight of the
    // business day. When several rows share the top transactiondate for one fulfillment_sku, any
    // one of them may get rowno 1.
    println("the final query is **************************************************************" + final_query)

    // Partitioning both record_number windows by the constant 100 puts all rows in one window, so
    // the outer record_number numbers the surviving rows 1 to n in fulfillment_sku order.
    // repartition(20) then spreads that single-window output back out, and persist keeps it for
    // both actions.
    val op = spark.sql(final_query).repartition(20).persist()

    println("op count" + op.count())

    // With Overwrite and no truncate option, Spark drops and recreates the target table, so its
    // column types follow this DataFrame's schema.
    op.write.mode(SaveMode.Overwrite).jdbc(jdbcUrl, "data_mart.fedex_orders_latest", connectionProperties)
  }
}
