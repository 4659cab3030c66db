// Stand-in for JBuilder's DataExpress (not to be had here): a query against a Database.
package com.borland.dx.sql.dataset;

import com.borland.dx.dataset.ReadRow;

public class QueryDescriptor {
  final Database database;
  final String query;

  // the stand-in runs the query as it is when the data set opens: parameters,
  // executeOnOpen and loadOption are not used
  public QueryDescriptor(Database database, String query, ReadRow parameters,
                         boolean executeOnOpen, int loadOption) {
    this.database = database;
    this.query = query;
  }
}
