/*
 * Builds a product dimension for one business date and reloads a SQL Server table with it over
 * JDBC. Seven id/name lookup tables and a product master, all read from Spark SQL and filtered on
 * bus_dt, become temp views that one query left-joins into the output rows. If the target table
 * exists and the result has rows, the current table contents are cached, the table is truncated
 * and the new rows are appended. If that append fails, the table is truncated again and the cached
 * rows are written back before the error is rethrown.
 */
package com.pelriRen
import org.rogach.scallop._
import java.text.SimpleDateFormat
import java.sql.Timestamp

import collection.JavaConversions._
import java.sql.DriverManager
import java.util.Properties

import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.sql.execution.datasources.jdbc._

object DIM_PRODUCT {
   /**
    * in1 to in8 are table names put straight into SQL text, and in9 is the business date as
    * yyyyMMdd; all nine are required, so ScallopConf rejects a run that lacks any of them.
    */
   private class Args(args: Array[String]) extends ScallopConf(args) {
     val in1 = opt[String]("in1", required=true)
     val in2 = opt[String]("in2", required=true)  
     val in3 = opt[String]("in3", required=true)  
     val in4 = opt[String]("in4", required=true)  
     val in5 = opt[String]("in5", required=true)  
     val in6 = opt[String]("in6", required=true)  
     val in7 = opt[String]("in7", required=true)  
     val in8 = opt[String]("in8", required=true)
     val in9 = opt[String]("in9", required=true)
    verify()
  }

  def main(args: Array[String]) {
     
    val conf = new Args(args)
    conf.verify()

      val in1  = conf.in1()
      val in2 = conf.in2()
       val in3 = conf.in3()
       val in4 = conf.in4()
       val in5  = conf.in5()
      val in6 = conf.in6()
       val in7 = conf.in7()
       val in8 = conf.in8()
       val bus_dt = conf.in9()

        // decrypted value holds username|password|server details
        val encrypted_value="+P5j7bXiyrYRyObuKEUIRPRBlSEDetAOeM0vfVTuN0L1Hwe1Zj9WxLDjIly07wEs9kqpHQhLDf872ZsTx9BkyVLTPCxnF0N4yEuFfFVDAPRD+15tt/hvQ26qB4Nkyv5tH3x2w8uDJEVI8GQvRQ6Z6w=="
        val decrypted_value = Encrypt_server.decrypt("my_key",encrypted_value)
        // String.split takes a regex, so the pipe must be escaped; the decrypted text needs at
        // least three fields or values(2) throws.
        val values = decrypted_value.split("\\|")
        val username = (values(0))
      val password = (values(1))
      val server_details=(values(2))
      val connectionProperties = new Properties()
      connectionProperties.put("user", s"${username}")
      connectionProperties.put("password", s"${password}")
      connectionProperties.put("driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver")
        
        val spark = SparkSession.builder().appName("DimLocation").enableHiveSupport().getOrCreate()
        import spark.implicits._
       // Credentials go both into the URL here and into connectionProperties, because
       // DriverManager and the Spark JDBC reader and writer each use one of them.
       val jdbcUrl = s"${server_details};user=${username};password=${password}"

      // The eight-digit yyyyMMdd argument is parsed and reformatted as yyyy-MM-dd only for the log
      // line; parse throws if the text does not fit the pattern.
      val format = new SimpleDateFormat("yyyyMMdd")
      val newformat = new SimpleDateFormat("yyyy-MM-dd")
      val date = format.parse(bus_dt)
      val bus_date=newformat.format(date)
      println("the bus date is *****************************************************************"+bus_date)
    val ts = new Timestamp(date.getTime)
    // bus_dt is spliced in unquoted, so the filter compares the column with a bare numeric literal
    // such as bus_dt= followed by the eight digits.
    val intgn_date_condition = " where bus_dt= "+ bus_dt +""

    // Each lookup keeps distinct id,name pairs; if one id still has two names, the later left join
    // emits the product row twice.
    val salescat = spark.sql("select distinct id,name from "+in1+intgn_date_condition+"")
    val prodline = spark.sql("select distinct id,name from "+in2+intgn_date_condition+"")
    val prodtype = spark.sql("select distinct id,name from "+in3+intgn_date_condition+"")
    val colorfin = spark.sql("select distinct id,name from "+in4+intgn_date_condition+"")
    val mat = spark.sql("select distinct id,name from "+in5+intgn_date_condition+"")
    val brand = spark.sql("select distinct id,name from "+in6+intgn_date_condition+"")
    val brandfam = spark.sql("select distinct id,name from "+in7+intgn_date_condition+"")    
    val allprod=spark.sql("select \n                                  distinct sales_category_id\n                                  ,product_line_id  \n                                  ,product_type_id  \n                                  ,Itemno  \n                                  ,color_finish_id  \n                                  ,material_id\n                                  ,Status\n                                  ,brand_id\n                                  ,brand_family_id\n                                  ,Description\n                                  ,Color\n                                  ,longdesc \n                                  ,status\n                                  ,run_id \n                             from "+in8+intgn_date_condition+"")

    // These view names are the ones final_query joins on, so renaming one means editing the query
    // too.
    salescat.createOrReplaceTempView("SalesCatagory_PM")
    prodline.createOrReplaceTempView("ProductLine_PM")  
    prodtype.createOrReplaceTempView("Producttype_PM")
    colorfin.createOrReplaceTempView("Colorfinish_PM")    
    mat.createOrReplaceTempView("Material_PM")
    brand.createOrReplaceTempView("Brand_PM")    
    brandfam.createOrReplaceTempView("Brandfamily_PM")
    allprod.createOrReplaceTempView("productmaster")
    
    // product_id is the md5 hex of Itemno, and left joins keep products whose lookup ids match
    // nothing, with null names. The start date is bus_dt as a timestamp, the end date is fixed far
    // in the future, and record_number numbers the rows 1, 2, 3 in Itemno order across one
    // constant partition.
    val final_query = " select md5(pm.Itemno) as product_id\n                              ,pm.Itemno as sku \n                              ,pm.Description as product_name\n                              ,pm.Description as product_description\n                              ,pm.Color as product_color\n                              ,pm.longdesc as product_long_description\n                              ,CAST('' as DECIMAL) as Product_Volume\n                              ,CAST('' as DECIMAL) as Product_Length\n                              ,CAST('' as DECIMAL) as Product_Breadth\n                              ,CAST('' as DECIMAL) as Product_Width\n                              ,CAST('' as DECIMAL) as Product_Purchased_Unit_Cost\n                              ,'' as Product_Launch_Date\n                              ,'' as Product_Decommision_Date\n                              ,'' as Product_Deletion_Date\n                              ,'' as Image_url\n                              ,pm.status as product_status\n                              ,sc.name as Product_sales_category\n                              ,pl.name as Product_line\n                              ,pt.name as Product_type\n                              ,cf.name as Product_color_finish\n                              ,m.name as Product_material\n                              ,br.name as product_brand \n                              ,brf.name as product_brand_family \n                              ,CAST(from_unixtime(unix_timestamp('"+bus_dt+"','yyyyMMdd'),'yyyy-MM-dd') as timestamp) as effective_start_date\n                              ,cast('9999-12-31' as timestamp) as effective_end_date\n                              ,'123456' as run_instance_id\n                              ,cast(row_number() over(partition by 100 order by pm.Itemno) as int) as record_number\n                  from productmaster pm left join SalesCatagory_PM sc on pm.sales_category_id = sc.id \n                                        left join  ProductLine_PM pl on pm.product_line_id = pl.id \n                                        left join Producttype_PM pt on pm.product_type_id = pt.id \n                                        left join Colorfinish_PM cf on pm.color_finish_id = cf.id \n                                        left join Material_PM m on pm.material_id = m.id \n                                        left join Brand_PM br on pm.brand_id = br.id \n                                        left join Brandfamily_PM brf on pm.brand_family_id= brf.id"

    // Cached because take(1) and the JDBC write both use it, which would otherwise run the joins
    // twice.
    val fnl = spark.sql(final_query).persist()
       val trunc_query = "truncate table mdesign.DIM_PRODUCT"
      // Lazy, so the target table is read only on the reload path; persist lets the restore reuse
      // rows read before the truncate.
      lazy val df1 = spark.read.jdbc(jdbcUrl, "mdesign.DIM_PRODUCT", connectionProperties).persist()
      
    
    val connection =  DriverManager.getConnection(jdbcUrl,username,password)
    val options = new JdbcOptionsInWrite(Map("url"-> jdbcUrl,
                                    "dbtable" -> "mdesign.DIM_PRODUCT",
                                    "driver" -> "com.microsoft.sqlserver.jdbc.SQLServerDriver"))
    
    val table_existing = JdbcUtils.tableExists(connection,options)
     // Fetches at most one row, which is enough to tell an empty result from a non-empty one.
     val Curr_day_count = fnl.take(1) // check if current days file has atleast one record                               
    
      
    if (table_existing && (Curr_day_count.length > 0)) {
      // The count forces df1 to be read and cached while the table still holds its old rows;
      // truncating first would leave nothing to restore.
      println("Mapdw Record count"+df1.count())
      JdbcUtils.truncateTable(connection,options)
       try {    
          // Append into the just-truncated table keeps its existing definition instead of letting
          // Spark recreate it.
          fnl.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.DIM_PRODUCT", connectionProperties)
       }catch {
         case e: Exception =>
           // write failed: restore the previous table contents
           try {
             // Clears rows a partial append may have left before the old snapshot is written back.
             JdbcUtils.truncateTable(connection,options)
            df1.write.mode(SaveMode.Append).jdbc(jdbcUrl, "mdesign.DIM_PRODUCT", connectionProperties)
           }catch {
             // A failed restore is printed; the load's own error is rethrown below.
             case e:Exception => println(s"exception while rolling back the transaction "+e.printStackTrace())
           }
           // Rethrows the original write error, so the job still fails after the table has been
           // restored.
           throw e
       }
    }else{
       // Reached both when the result is empty and when the target table does not exist; it exits
       // with status 0 and writes nothing.
       println("current count in the todays file is zero")
      System.exit(0)
      }
    }
    }
