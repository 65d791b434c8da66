package com.pelriRen

import java.io.File
import java.nio.file.{Files, Paths}
import java.sql.DriverManager
import org.apache.commons.io.FileUtils
import org.apache.spark.sql.SparkSession

/**
 * The sample lake (stubs/lake.sql) in a local Spark session with Hive support, which the jobs'
 * getOrCreate reuse; the SQL Server stand-in loaded from sql/mdesign.sql; MariaDB for the Fedex jobs.
 */
object TestLake {
  val sqlserver = "jdbc:sqlserver://localhost;database=POP_MART"
  val mysql = "jdbc:mysql://db.example:3306/data_mart?user=db_user&password=<password>"

  val spark: SparkSession = {
    val dir = new File("target/spark").getAbsoluteFile
    FileUtils.deleteDirectory(dir)
    FileUtils.deleteDirectory(new File(System.getProperty("sqlserver.stub.dir")))
    val session = SparkSession.builder().master("local[2]").config("spark.ui.enabled", "false")
      .config("spark.sql.warehouse.dir", s"$dir/warehouse")
      .config("spark.hadoop.javax.jdo.option.ConnectionURL", s"jdbc:derby:;databaseName=$dir/metastore_db;create=true")
      .enableHiveSupport().getOrCreate()
    val lake = new String(Files.readAllBytes(Paths.get("stubs/lake.sql")), "UTF-8")
    lake.split("\n").filterNot(_.startsWith("--")).mkString("\n").split(";").map(_.trim).filter(_.nonEmpty).foreach(session.sql)
    update(sqlserver, new String(Files.readAllBytes(Paths.get("sql/mdesign.sql")), "UTF-8"))
    session
  }

  // Lets everything but System.exit through while run's security manager stands (Derby asks the policy).
  java.security.Policy.setPolicy(new java.security.Policy {
    override def implies(domain: java.security.ProtectionDomain, permission: java.security.Permission): Boolean = true
  })

  /** Runs SQL with its values as ? parameters, in order. */
  def update(url: String, sql: String, values: String*): Unit = {
    val connection = DriverManager.getConnection(url)
    try {
      val statement = connection.prepareStatement(sql)
      values.indices.foreach(i => statement.setString(i + 1, values(i)))
      statement.execute()
    } finally connection.close()
  }

  /** Each row's columns as text (null as "null"), in the order of the query; values as in update. */
  def rows(url: String, query: String, values: String*): List[List[String]] = {
    val connection = DriverManager.getConnection(url)
    try {
      val statement = connection.prepareStatement(query)
      values.indices.foreach(i => statement.setString(i + 1, values(i)))
      val result = statement.executeQuery()
      val columns = result.getMetaData.getColumnCount
      Iterator.continually(result).takeWhile(_.next()).map(r => (1 to columns).map(i => String.valueOf(r.getString(i))).toList).toList
    } finally connection.close()
  }

  /** Runs a job's main on the lake; the status that it hands System.exit, or None when it returns. */
  def run(main: Array[String] => Unit, args: String*): Option[Int] = {
    spark.catalog.clearCache()
    class Exit(val status: Int) extends SecurityException
    System.setSecurityManager(new SecurityManager {
      override def checkPermission(permission: java.security.Permission): Unit = ()
      override def checkExit(status: Int): Unit = throw new Exit(status)
    })
    try { main(args.toArray); None } catch { case e: Exit => Some(e.status) } finally System.setSecurityManager(null)
  }

  def md5(text: String): String = org.apache.commons.codec.digest.DigestUtils.md5Hex(text)
}
