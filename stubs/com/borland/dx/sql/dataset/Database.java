// Stand-in for JBuilder's DataExpress (not to be had here): a database reached through JDBC.
package com.borland.dx.sql.dataset;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Database {
  private ConnectionDescriptor connection;

  public void setConnection(ConnectionDescriptor connection) {
    this.connection = connection;
  }

  // loads the descriptor's driver class, which registers itself, and connects through it
  Connection connect() throws ClassNotFoundException, SQLException {
    Class.forName(connection.driver);
    return DriverManager.getConnection(connection.url, connection.userName, connection.password);
  }
}
