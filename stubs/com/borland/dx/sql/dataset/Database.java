// Stand-in for JBuilder's DataExpress (not to be had here): a database reached through JDBC.
package com.borland.dx.sql.dataset;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Database {
  private ConnectionDescriptor connection;
  private Connection jdbcConnection;

  public void setConnection(ConnectionDescriptor connection) {
    this.connection = connection;
  }

  // the open connection; the first call loads the descriptor's driver class, which registers
  // itself, and connects through it
  Connection connect() throws ClassNotFoundException, SQLException {
    if (jdbcConnection == null) {
      Class.forName(connection.driver);
      jdbcConnection = DriverManager.getConnection(connection.url, connection.userName, connection.password);
    }
    return jdbcConnection;
  }

  public void closeConnection() throws SQLException {
    if (jdbcConnection != null) {
      jdbcConnection.close();
      jdbcConnection = null;
    }
  }
}
