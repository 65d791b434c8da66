// Stand-in for Microsoft's SQL Server JDBC driver, for machines without a SQL Server: each
// jdbc:sqlserver://host[:port];database=NAME;... URL is handed on to an H2 file database NAME in
// MSSQLServer mode, under the folder that the system property sqlserver.stub.dir names. The host,
// port, user and password are not checked. Compiled as test sources, never into the jar.
package com.microsoft.sqlserver.jdbc

import java.sql.{Connection, Driver, DriverManager, DriverPropertyInfo}
import java.util.Properties
import java.util.logging.Logger

object SQLServerDriver { @volatile var registered = false }

// DriverManager's service loader only creates a driver: the first one made registers itself.
class SQLServerDriver extends Driver {
  if (!SQLServerDriver.registered) { SQLServerDriver.registered = true; DriverManager.registerDriver(this) }

  def acceptsURL(url: String): Boolean = url != null && url.startsWith("jdbc:sqlserver://")

  def connect(url: String, info: Properties): Connection = {
    if (!acceptsURL(url)) return null
    val database = ";database=([^;]+)".r.findFirstMatchIn(url).map(_.group(1))
      .getOrElse(throw new java.sql.SQLException("no database in " + url))
    val dir = System.getProperty("sqlserver.stub.dir", "sqlserver")
    val h2 = new Properties()
    h2.put("user", "sa")
    h2.put("password", "")
    new org.h2.Driver().connect(s"jdbc:h2:file:$dir/$database;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE", h2)
  }

  def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array()
  def getMajorVersion: Int = 1
  def getMinorVersion: Int = 0
  def jdbcCompliant: Boolean = false
  def getParentLogger: Logger = Logger.getLogger("com.microsoft.sqlserver.jdbc")
}
