// Stand-in for JBuilder's DataExpress (not to be had here): a row that can be read.
// LoginServlet only imports it; QueryDescriptor takes it as the query's parameter row.
package com.borland.dx.dataset;

/**
 * Has no members here, unlike DataExpress's ReadRow, which has value getters.
 */
public abstract class ReadRow {
}
