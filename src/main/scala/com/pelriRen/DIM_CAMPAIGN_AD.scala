/*
 * Loads one business day's ad-group and campaign rows from two Spark SQL tables, joins them on
 * campaign id, and replaces the contents of a SQL Server dimension table with the result over
 * JDBC. The user, password and server string come from a decrypted value split on pipes. Order
 * matters: the current target rows are read and cached before the truncate, so that a failed
 * append can write them back before the error is rethrown. If the target table is absent or the
 * day yields no joined rows, nothing is written and the process exits with status 0.
 */
package com.pelriRen

import java.sql.Timestamp
import java.text.SimpleDateFormat

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql._
import java.util.Properties

import org.apache.spark.sql.execution.datasources.jdbc.{JdbcOptionsInWrite, JdbcUtils}
import org.rogach.scallop._

object DIM_CAMPAIGN_AD
{
    def main(args: Array[String]): Unit =
    {

        object Args extends ScallopConf(args) {

            /**
             * The three required options are the ad-group table, the campaign table and a yyyyMMdd
             * business date, and each is spliced directly into SQL text.
             */
            val in1 = opt[String]("in1", required = true)
            val in2 = opt[String]("in2", required = true)
            val in3 = opt[String]("in3", required = true)
            verify()
        }

        Args.verify()

        val in_path = Args.in1()
        val in_path2 = Args.in2()
        val bus_dt =  Args.in3()

        val encryptedValue = "+P5j7bXiyrYRyObuKEUIRPRBlSEDetAOeM0vfVTuN0L1Hwe1Zj9WxLDjIly07wEs9kqpHQhLDf872ZsTx9BkyVLTPCxnF0N4yEuFfFVDAPRD+15tt/hvQ26qB4Nkyv5tH3x2w8uDJEVI8GQvRQ6Z6w=="

        // decrypted value holds "user|password|server" separated by pipes
        val decrypted_value = Encrypt_server.decrypt("my_key",encryptedValue)
        println("the decrypted value is tested****************")

        // split takes a regex, so the pipe must be escaped; a value with fewer than three fields
        // fails on the indexing below.
        val values = decrypted_value.split("\\|")
        println(values)

        val username = values(0)
        println("user name is ************************"+username)
        val password = values(1)
        println("user password is ************************")

        val server_details = values(2)
        println("user password is ************************"+server_details)

        val connectionProperties = new Properties()
        connectionProperties.put("user", username)
        connectionProperties.put("password", password)
        connectionProperties.put("driver","com.microsoft.sqlserver.jdbc.SQLServerDriver")

        val spark = SparkSession.builder().appName("DIM_CAMPAIGN_AD").enableHiveSupport().getOrCreate()

        import spark.implicits._

        val jdbcUrl = server_details + ";user="+username+";password="+password

        // Converting Business Date to Timestamp
        val format = new SimpleDateFormat("yyyyMMdd")
        // A date string that does not match yyyyMMdd throws here, before any table is touched.
        val date = format.parse(bus_dt)
        val timestmp = new Timestamp(date.getTime)
        // The date is compared unquoted, so bus_dt is matched as an 8-digit numeric literal rather
        // than as a string.
        var intgn_date_condition = " where bus_dt= " + bus_dt + ""

        val source_tbl = s"""select 
                            distinct campaignId
                            ,adGroupId
                            ,adGroupName from """+in_path+intgn_date_condition

        val source_tb2 = s"""select 
                            distinct campaignId
                            ,campaignName
                            ,campaignStatus
                            ,campaignBudget from """+in_path2+intgn_date_condition

        val adgroup = spark.sql(source_tbl)
        adgroup.createOrReplaceTempView("adgroups")
        println("adgroup"+adgroup.count())

        val campaign = spark.sql(source_tb2)
        campaign.createOrReplaceTempView("campaigns")
        println("campaign"+campaign.count())

        // concat_ws joins the ids with a comma, so campaignId 7 and adGroupId 42 hash md5("7,42").
        // The constant partition puts every row in one window, so record_number runs from 1 to n
        // ordered by campaignId. The inner join drops ad groups whose campaign has no row for that
        // date.
        val sql_query= s"""select 
                            md5(concat_ws(",",ad.campaignId,ad.adGroupId)) as campaign_ad_id
                            ,ad.campaignId as campaignId
                            ,ad.adGroupId as adGroupId
                            ,camp.campaignName as campaignName
                            ,camp.campaignStatus as campaignStatus
                            ,cast(camp.campaignBudget as decimal(12,2)) as campaignBudget
                            ,ad.adGroupName as adGroupName 
                            ,CAST(from_unixtime(unix_timestamp('"""+bus_dt+"""','yyyyMMdd'),'yyyy-MM-dd') as timestamp) as effective_start_date
                            ,CAST('9999-12-31' AS TIMESTAMP) as effective_end_date
                            ,'123456' as run_instance_id
                            , row_number() over(partition by 100 order by ad.campaignId) as record_number
                       from adgroups ad inner join campaigns camp on ad.campaignId = camp.campaignId """

        // Persisted because the result is used twice, once by the take(1) check and again by the
        // write.
        val fnl = spark.sql(sql_query).persist

        import java.sql.DriverManager
        val trunc_query = "truncate table mdesign.DIM_CAMPAIGN_AD"
        // Being lazy, the target is read only in the truncate branch; the record count printed
        // before truncation forces this read and caches the old rows that the restore path writes
        // back.
        lazy val df1 = spark.read.jdbc(jdbcUrl, "mdesign.DIM_CAMPAIGN_AD", connectionProperties).persist()
        val connection = DriverManager.getConnection(jdbcUrl, username, password)
        val options = new JdbcOptionsInWrite(Map("url" -> jdbcUrl,"dbtable" -> "mdesign.DIM_CAMPAIGN_AD", "driver" -> "com.microsoft.sqlserver.jdbc.SQLServerDriver"))

        var table_existing = JdbcUtils.tableExists(connection, options)
        // take(1) is enough to tell whether the result is empty, without counting it in full.
        val Curr_day_count = fnl.take(1)  // this is to check if there are atleast 1 rows in the current run to proceed with truncate load

        // Both a present table and a non-empty result are needed; otherwise the else branch exits
        // with status 0.
        if (table_existing == true && Curr_day_count.length > 0 ) {
            //truncate_table
            println("Mapdw Record count"+df1.count())
            // Truncation keeps the table definition, so the Append below writes into the existing
            // columns.
            JdbcUtils.truncateTable(connection, options)

            try{
                fnl.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.DIM_CAMPAIGN_AD", connectionProperties)
            }
            catch {
                case e1: Exception =>

                    // restore the previously loaded rows
                    try {
                        // A failure while restoring is printed; the load's own error is rethrown
                        // below either way.
                        JdbcUtils.truncateTable(connection, options)
                        df1.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.DIM_CAMPAIGN_AD", connectionProperties)
                    }
                    catch {
                        case e: Exception =>
                            println("exception while rolling back the transaction " + e.printStackTrace)
                    }
                    // The load's original error is rethrown so the job still fails after the
                    // restore.
                    throw e1
            }
        }
        else {
            println("current count in the todays file is zero")
            System.exit(0)
        }
    }
}
