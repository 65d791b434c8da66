/*
 * Loads one business day's rows from a Hive table named by --in1, keeps the latest row per sku and
 * replaces a MySQL table with the result. The --in2 date, written yyyyMMdd, sets both the source
 * filter on eff_strt_ts and the effective start and end timestamps on every output row. Spark runs
 * the query only when count forces it, and persist keeps that result so the JDBC write reuses it
 * instead of running the query again.
 */
package com.pelriRen

import org.apache.spark.sql.{SaveMode, SparkSession}
import java.util.Properties

import scala.math.Ordering.String
import org.rogach.scallop._
import java.text.SimpleDateFormat
import java.sql.Timestamp

object Fedex_inventory {
  def main(args: Array[String]): Unit = {

    // Both options are required strings, so Scallop stops with an error before any Spark work when
    // either is missing.
    object Args extends ScallopConf(args) {
      val in1 = opt[String]("in1", required = true)
      val in2 = opt[String]("in2", required = true)
      verify()
    }

    Args.verify()

    val in1 = Args.in1()
    val bus_dt = Args.in2()
    val connectionProperties = new Properties()
    connectionProperties.put("user", "<db-user>")
    connectionProperties.put("password", "<db-password>")
    connectionProperties.put("driver" , "com.mysql.jdbc.Driver")
    // Spark's JDBC writer uses numPartitions as a cap on parallel connections; the output has 20
    // partitions, so all 20 write at once and no coalescing happens.
    connectionProperties.put("numPartitions", "50")
    connectionProperties.put("fetchSize", "10000")

    val spark = SparkSession.builder()
      .appName("fedex_inventory")
      .enableHiveSupport()
      .getOrCreate()

    import spark.implicits._

    val jdbcUrl="jdbc:mysql://db.example:3306/data_mart?useServerPrepStmts=false&rewriteBatchedStatements=true"

    val format = new SimpleDateFormat("yyyyMMdd")

    // SimpleDateFormat is lenient by default and throws ParseException only when in2 does not
    // begin with digits it can read as a date.
    val date = format.parse(bus_dt)
    // The Timestamp is midnight of the business date in the JVM time zone, and its string form is
    // what the filter passes to to_date.
    val bus_dt_ts = new Timestamp(date.getTime)

    // The leading spaces keep the where clause apart from the table name when it is appended
    // below.
    val intgn_date_condition=s"""  where to_date(eff_strt_ts)=to_date('${bus_dt_ts}')"""

    val source_tbl = s"""select * from ${in1}""" + intgn_date_condition
    println("source table query is *************************************************************************"+source_tbl)
    val fedex_inventory = spark.sql(source_tbl)

    // The temp view lets the query read the filtered rows by name; Spark view names ignore case by
    // default, so the lower-case name in the query resolves to it.
    fedex_inventory.createOrReplaceTempView("Fedex_Inventory")

    // keeps only the most recent row per sku
    val final_query = s"""select inventory_dim_id,transactionDate,sku,facility,availableCount,blockedCount,inboundInventoryCount,
      inboundReturnCount,allocatedCount,backorderedCount,effective_start_date,effective_end_date,run_instance_id,
      row_number() over(partition by 100 order by record_number) as record_number from
      (select md5(concat_ws(",",requestidentifier,inventory_sku,transactiondate)) as inventory_dim_id
      ,transactiondate as transactionDate
      ,inventory_sku as sku
      ,inventory_facility as facility
      ,cast(inventory_availablecount as int) as availableCount
      ,cast(inventory_blockedcount as int) as blockedCount
      ,cast(inventory_inboundinventorycount as int) as inboundInventoryCount
      ,cast(inventory_inboundreturncount as int) as inboundReturnCount
      ,cast(inventory_allocatedcount as int) as allocatedCount
      ,cast(inventory_backorderedcount as int) as backorderedCount
      ,CAST(from_unixtime(unix_timestamp('$bus_dt','yyyyMMdd'),'yyyy-MM-dd') as timestamp) as effective_start_date
      ,CAST(from_unixtime(unix_timestamp('$bus_dt','yyyyMMdd'),'yyyy-MM-dd') as timestamp) as effective_end_date
      ,'123456' as run_instance_id
     ,row_number() over(partition by 100 order by inventory_sku) as record_number,
      row_number() over(partition by inventory_sku order by transactiondate desc) as rowno
       from fedex_inventory)tbl where tbl.rowno=1 """
    println("the final query is **************************************************************"+final_query)
    // Inside the query, inventory_dim_id is an md5 of the comma-joined request id, sku and date,
    // and the outer row_number uses a constant partition, so it numbers the surviving rows 1 to n
    // in sku order.
    val op = spark.sql(final_query).repartition(20).persist()

    println("op count"+op.count())

    // Overwrite replaces whatever the target table held with exactly the rows counted above.
    op.write.mode(SaveMode.Overwrite).jdbc(jdbcUrl,"data_mart.fedex_inventory_latest",connectionProperties)

  }

}
