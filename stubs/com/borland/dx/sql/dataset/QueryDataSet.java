// Stand-in for JBuilder's DataExpress (not to be had here): the rows of a query, read through JDBC.
package com.borland.dx.sql.dataset;

import com.borland.dx.dataset.DataSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads straight from the live ResultSet instead of loading rows into the data set as DataExpress
 * does, so after closeStatement no row can be read.
 */
public class QueryDataSet extends DataSet {
  private QueryDescriptor query;
  private Statement statement;
  private ResultSet rows;

  public void setQuery(QueryDescriptor query) {
    this.query = query;
  }

  public void open() throws ClassNotFoundException, SQLException {
    statement = query.database.connect().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    rows = statement.executeQuery(query.query);
  }

  // moves to the last row; false when there is none
  public boolean last() throws SQLException {
    return rows.last();
  }

  // the named column of the current row; throws when there is no current row
  public String getString(String columnName) throws SQLException {
    return rows.getString(columnName);
  }

  // the connection stays open until the Database closes it
  public void closeStatement() throws SQLException {
    statement.close();
  }
}
