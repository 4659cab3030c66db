// Stand-in for JBuilder's DataExpress (not to be had here): a set of rows.
// LoginServlet only imports it; QueryDataSet is one.
package com.borland.dx.dataset;

/**
 * Has no members here, unlike the DataExpress class.
 */
public abstract class DataSet extends ReadRow {
}
