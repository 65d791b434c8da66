/*
 * Checks what happens around a load rather than its data. An empty day or a missing target exits
 * with status 0 and changes nothing, and a failed write keeps the earlier rows and throws. A
 * missing option or a malformed date stops the job before it touches the target, and encrypted
 * credentials decrypt only with their own key. Each check seeds a marker row and compares what
 * remains with earlier.
 */
package com.pelriRen

import java.io.ByteArrayOutputStream
import org.junit.Assert.{assertEquals, assertTrue, fail}
import org.junit.Test
import com.pelriRen.TestLake._

/** The rules that the loads rest on: when a target is left alone, what a job refuses, the credentials. */
class LoadRulesTest {
  /**
   * What rows returns for a one-column table holding only the seeded marker row.
   */
  val earlier = List(List("earlier"))

  /**
   * A day with no source rows must end through System.exit(0), which run turns into Some(0), and
   * must keep the marker. With DIM_LOCATION renamed away, the job still exits 0, does not create
   * that table again and leaves the renamed copy alone. The finally renames it back for later
   * tests.
   */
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

  /**
   * Each of the thirteen jobs loads into a target whose check constraint admits only the marker
   * key, so writing the day's rows fails. The job must then throw with the constraint name in its
   * message.
   */
  @Test def aFailedLoadRestoresTheEarlierRowsAndFailsTheJob(): Unit = {
    val day = "20190727"
    for ((main, args, table, key) <- List[(Array[String] => Unit, List[String], String, String)](
      (DIM_CAMPAIGN_AD.main _, List("--in1", "lake.ad_groups", "--in2", "lake.campaigns", "--in3", day), "DIM_CAMPAIGN_AD", "campaign_ad_id"),
      (DIM_CUSTOMER.main _, List("--in1", "lake.orders", "--in2", day), "DIM_CUSTOMER", "Customer_ID"),
      (DIM_PRODUCT.main _, List("--in1", "lake.sales_category", "--in2", "lake.product_line", "--in3", "lake.product_type", "--in4", "lake.color_finish",
        "--in5", "lake.material", "--in6", "lake.brand", "--in7", "lake.brand_family", "--in8", "lake.product_master", "--in9", day), "DIM_PRODUCT", "product_id"),
      (DIM_PRODUCT_PTFRM.main _, List("--in1", "lake.listings", "--in2", "lake.inventory", "--in3", day), "DIM_PRODUCT_PTFRM", "platform_product_id"),
      (Dim_Location.main _, List("--in1", "lake.orders", "--in2", day), "DIM_LOCATION", "location_id"),
      (FACT_ALL_ORDERS_CHAD.main _, List("--in1", "lake.orders", "--in2", "none", "--in3", "none", "--in4", day), "FACT_ALL_ORDERS_SALES", "product_id"),
      (FACT_PRODUCT_CAMPAIGN.main _, List("--in1", "lake.product_ads", "--in2", day), "FACT_PRODUCT_CAMPAIGN", "product_id"),
      (FACT_PRODUCT_HEALTH.main _, List("--in1", "lake.inventory_health", "--in2", day), "FACT_PRODUCT_HEALTH", "product_id"),
      (FACT_PRODUCT_LISTING.main _, List("--in1", "lake.listings", "--in2", day), "FACT_PRODUCT_LISTING", "product_id"),
      (FACT_PRODUCT_PFTRM_INVENTORY.main _, List("--in1", "lake.inventory", "--in2", day), "FACT_PRODUCT_PFTRM_INVENTORY", "product_id"),
      (PRODUCT_X_CUSTOMER.main _, List("--in1", "lake.orders", "--in2", day), "PRODUCT_X_CUSTOMER", "Product_id"),
      (PRODUCT_X_LOCATION.main _, List("--in1", "lake.orders", "--in2", day), "PRODUCT_X_LOCATION", "Product_id"),
      (Interdesign_photos_bynder.main _, List("--in1", "lake.photos_bynder", "--in2", day), "Interdesign_photos_bynder", "partno"))) {
      update(sqlserver, s"delete from mdesign.$table")
      update(sqlserver, s"insert into mdesign.$table ($key) values (?)", "earlier")
      // the target takes back the earlier row but refuses the day's rows
      update(sqlserver, s"alter table mdesign.$table add constraint only_earlier check ($key = 'earlier')")
      try {
        // fail throws an AssertionError, which is not an Exception, so a job that returns normally
        // is not swallowed by this catch.
        try { run(main, args: _*); fail(s"$table: a failed load ended as a success") }
        catch { case e: Exception => assertTrue(s"$table: ${e.getMessage}", e.getMessage.toLowerCase.contains("only_earlier")) }
        // Interdesign_photos_bynder keeps no copy: it writes the day's rows once more, and that fails too
        assertEquals(table, if (table == "Interdesign_photos_bynder") Nil else earlier, rows(sqlserver, s"select $key from mdesign.$table"))
      } finally update(sqlserver, s"alter table mdesign.$table drop constraint only_earlier")
    }
  }

  /**
   * Without --in2 the job exits with status 1. A dashed date throws IllegalArgumentException
   * naming the value. The marker that survives both shows nothing was deleted.
   */
  @Test def aMissingOptionOrAMalformedDateIsRefusedBeforeAnyWork(): Unit = {
    update(sqlserver, "delete from mdesign.DIM_CUSTOMER")
    update(sqlserver, "insert into mdesign.DIM_CUSTOMER (Customer_ID) values (?)", "earlier")
    assertEquals(Some(1), run(DIM_CUSTOMER.main, "--in1", "lake.orders"))
    try { run(DIM_CUSTOMER.main, "--in1", "lake.orders", "--in2", "2019-07-27"); fail("a date not in yyyyMMdd was taken") }
    catch { case e: IllegalArgumentException => assertTrue(e.getMessage.contains("2019-07-27")) }
    assertEquals(earlier, rows(sqlserver, "select Customer_ID from mdesign.DIM_CUSTOMER"))
  }

  /**
   * main prints its second argument encrypted under the key in its first. Console.withOut captures
   * that output and trim drops the line end. decrypt with the same key returns the input, while
   * another key raises BadPaddingException.
   */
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
