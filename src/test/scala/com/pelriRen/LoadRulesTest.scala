package com.pelriRen

import java.io.ByteArrayOutputStream
import org.junit.Assert.{assertEquals, assertTrue, fail}
import org.junit.Test
import com.pelriRen.TestLake._

/** The rules that the loads rest on: when a target is left alone, what a job refuses, the credentials. */
class LoadRulesTest {
  val earlier = List(List("earlier"))

  @Test def anEmptyDayOrAMissingTableLeavesTheTargetAloneWithStatusZero(): Unit = {
    update(sqlserver, "delete from mdesign.DIM_CAMPAIGN_AD")
    update(sqlserver, "insert into mdesign.DIM_CAMPAIGN_AD (campaign_ad_id) values (?)", "earlier")
    assertEquals(Some(0), run(DIM_CAMPAIGN_AD.main, "--in1", "lake.ad_groups", "--in2", "lake.campaigns", "--in3", "20190101"))
    assertEquals(earlier, rows(sqlserver, "select campaign_ad_id from mdesign.DIM_CAMPAIGN_AD"))

    update(sqlserver, "delete from mdesign.DIM_LOCATION")
    update(sqlserver, "insert into mdesign.DIM_LOCATION (location_id) values (?)", "earlier")
    update(sqlserver, "alter table mdesign.DIM_LOCATION rename to DIM_LOCATION_AWAY")
    try {
      assertEquals(Some(0), run(Dim_Location.main, "--in1", "lake.orders", "--in2", "20190727"))
      assertEquals(List(List("0")), rows(sqlserver, "select count(*) from INFORMATION_SCHEMA.TABLES where table_name = ?", "DIM_LOCATION"))
      assertEquals(earlier, rows(sqlserver, "select location_id from mdesign.DIM_LOCATION_AWAY"))
    } finally update(sqlserver, "alter table mdesign.DIM_LOCATION_AWAY rename to DIM_LOCATION")
  }

  @Test def aFailedLoadRestoresTheEarlierRows(): Unit = {
    update(sqlserver, "delete from mdesign.DIM_CUSTOMER")
    update(sqlserver, "insert into mdesign.DIM_CUSTOMER (Customer_ID, recipient_name) values (?, ?)", "earlier", "Old Name")
    spark.table("lake.orders").withColumn("recipient_name", org.apache.spark.sql.functions.lit("x" * 300)).createOrReplaceTempView("long_names")
    assertEquals(None, run(DIM_CUSTOMER.main, "--in1", "long_names", "--in2", "20190727"))
    assertEquals(List(List("earlier", "Old Name")), rows(sqlserver, "select Customer_ID, recipient_name from mdesign.DIM_CUSTOMER"))
  }

  @Test def aMissingOptionOrAMalformedDateIsRefusedBeforeAnyWork(): Unit = {
    update(sqlserver, "delete from mdesign.DIM_CUSTOMER")
    update(sqlserver, "insert into mdesign.DIM_CUSTOMER (Customer_ID) values (?)", "earlier")
    assertEquals(Some(1), run(DIM_CUSTOMER.main, "--in1", "lake.orders"))
    try { run(DIM_CUSTOMER.main, "--in1", "lake.orders", "--in2", "2019-07-27"); fail("a date not in yyyyMMdd was taken") }
    catch { case e: IllegalArgumentException => assertTrue(e.getMessage.contains("2019-07-27")) }
    assertEquals(earlier, rows(sqlserver, "select Customer_ID from mdesign.DIM_CUSTOMER"))
  }

  @Test def encryptServerPrintsWhatDecryptTurnsBackAndAnotherKeyCannot(): Unit = {
    val credentials = "user|secret|jdbc:sqlserver://localhost:1433;database=POP_MART"
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(Encrypt_server.main(Array("my_key", credentials)))
    val encrypted = out.toString("UTF-8").trim
    assertEquals(credentials, Encrypt_server.decrypt("my_key", encrypted))
    try { Encrypt_server.decrypt("other_key", encrypted); fail("another key decrypted the value") }
    catch { case _: javax.crypto.BadPaddingException => }
  }
}
