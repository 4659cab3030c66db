// Stand-in for JBuilder's DataExpress (not to be had here): what a Database connects with.
package com.borland.dx.sql.dataset;

public class ConnectionDescriptor {
  final String url;
  final String userName;
  final String password;
  final String driver;

  // promptPassword is not honoured: the stand-in never asks for a password
  public ConnectionDescriptor(String url, String userName, String password,
                              boolean promptPassword, String driver) {
    this.url = url;
    this.userName = userName;
    this.password = password;
    this.driver = driver;
  }
}
