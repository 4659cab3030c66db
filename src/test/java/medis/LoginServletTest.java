/*
 * Tests the servlet's signature login from the client side over HTTP. @BeforeClass builds
 * everything once for the whole class: the applets make key files and a certificate for alias ana,
 * a database row pairs login name anovak with that alias, and Jetty starts on a free port. The
 * nested Applet class sends the three requests of one login, which are a GET with START=1 for a
 * 5-byte challenge, a POST of the DSA signature over it and a GET with USERNAME for the result
 * page, and it carries the session cookie between them. All tests share this server, database and
 * home, and nothing is rebuilt between tests.
 */
package medis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import generatekeys.AppletsTest;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// LoginServlet served through web.xml in Jetty, its data source MEDIS_ACCESS_DS an in-memory H2
// database, and user.home a folder whose keys the two applets made (under xvfb-run; without a
// display these tests are skipped).
public class LoginServletTest {
  @ClassRule public static TemporaryFolder home = new TemporaryFolder();
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so the
   * row inserted below is still there for the servlet; INIT runs schema.sql each time a connection
   * opens.
   */
  private static final String DATABASE = "jdbc:h2:mem:medis;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:medis/schema.sql'";
  private static String realHome;
  private static Server server;
  private static String url;

  @BeforeClass public static void start() throws Exception {
    // Read first, since @AfterClass still runs when the assumption skips the class, and
    // setProperty rejects a null value.
    realHome = System.getProperty("user.home");
    assumeFalse("the applets that make the keys need a display", GraphicsEnvironment.isHeadless());
    System.setProperty("user.home", home.getRoot().getPath());
    // The CA key files must exist before the certificate applet can sign ana's certificate.
    AppletsTest.generateCAKeys();
    assertEquals("Completed with success.",
                 AppletsTest.generateCertificate("CN=Ana Novak, OU=Cardiology, O=Hospital, C=SI", "md", "ana", "changeme"));

    System.setProperty("odbc.MEDIS_ACCESS_DS", DATABASE);
    try (Connection db = DriverManager.getConnection(DATABASE, "", "");
         PreparedStatement insert = db.prepareStatement("INSERT INTO \"C:\\HISCode\\MEDIS\\MEDIS\".APP_USER VALUES (?, ?)")) {
      insert.setString(1, "anovak");
      insert.setString(2, "ana");
      insert.executeUpdate();
    }

    // Port 0 lets the system pick a free port; the port actually bound is read from the connector
    // after start.
    server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    webapp.setParentLoaderPriority(true);
    server.setHandler(webapp);
    server.start();
    url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/LoginServlet";
  }

  @AfterClass public static void stop() throws Exception {
    // server is still null when the assumption or an earlier step stopped start.
    if (server != null) {
      server.stop();
    }
    System.setProperty("user.home", realHome);
  }

  private static int openDatabaseConnections() throws Exception {
    try (Connection db = DriverManager.getConnection(DATABASE, "", "");
         ResultSet count = db.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
      count.next();
      return count.getInt(1);
    }
  }

  // the applet's part, each with its own session cookie
  private static class Applet {
    /**
     * Only the name=value part of Set-Cookie is kept and sent back, so the server treats the three
     * requests of a login as one session.
     */
    private String cookie;

    byte[] request(String method, String query, byte[] body) throws Exception {
      // query is either empty or starts with ?, and is appended directly to the servlet URL.
      HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
      connection.setRequestMethod(method);
      if (cookie != null) {
        connection.setRequestProperty("Cookie", cookie);
      }
      if (body != null) {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body);
        }
      }
      // getInputStream throws on an error status, so a failed request fails the test instead of
      // returning an error page.
      try (InputStream in = connection.getInputStream()) {
        if (connection.getHeaderField("Set-Cookie") != null) {
          cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
        }
        return in.readAllBytes();
      }
    }

    byte[] challenge() throws Exception {
      byte[] challenge = request("GET", "?START=1", null);
      // A challenge of any other length fails here, before anything is signed.
      assertEquals(5, challenge.length);
      return challenge;
    }

    // signs the bytes with the user's key and posts the signature
    void postSignatureOf(byte[] bytes) throws Exception {
      Signature sig = Signature.getInstance("SHA1withDSA");
      // This is the private key the certificate applet stored for alias ana, which the database
      // row assigns to anovak.
      sig.initSign(AppletsTest.readPrivateKey(new File(home.getRoot(), "privKeyFileAliasana")));
      sig.update(bytes);
      request("POST", "", sig.sign());
    }

    String verify(String username) throws Exception {
      // The user name goes into the query as is, and the reply page is decoded as UTF-8.
      return new String(request("GET", "?USERNAME=" + username, null), StandardCharsets.UTF_8);
    }

    // signs the challenge, or other bytes
    String login(String username, boolean signOtherBytes) throws Exception {
      byte[] challenge = challenge();
      // new byte[5] is five zero bytes, the same length as a challenge, so the signature is
      // genuine but covers other data.
      postSignatureOf(signOtherBytes ? new byte[5] : challenge);
      return verify(username);
    }
  }

  @Test public void userSigningTheChallengeIsAuthenticatedWithTheCertificatesRole() throws Exception {
    String page = new Applet().login("anovak", false);
    assertTrue(page, page.contains("Successful authentication."));
    // anovak maps to alias ana, whose certificate the applet made with role md, reported as MD.
    assertTrue(page, page.contains("ROLE = MD"));
  }

  @Test public void wrongSignatureOrUnknownUserIsNotAuthenticated() throws Exception {
    assertTrue(new Applet().login("anovak", true).contains("Unsuccessful authentication."));
    // The first login signs the wrong bytes; the second uses a name that has no row in APP_USER.
    assertTrue(new Applet().login("nobody", false).contains("Unsuccessful authentication."));
  }

  @Test public void eachClientsChallengeVerifiesOnlyOnce() throws Exception {
    Applet ana = new Applet();
    byte[] challenge = ana.challenge();
    // A second client's challenge in between must not replace the first client's challenge.
    new Applet().challenge();
    ana.postSignatureOf(challenge);
    assertTrue(ana.verify("anovak").contains("Successful authentication."));
    // The second verify comes with no new challenge and fails, so a signed challenge is accepted
    // only once.
    assertTrue(ana.verify("anovak").contains("Unsuccessful authentication."));
  }

  @Test public void verificationLeavesNoDatabaseConnectionOpen() throws Exception {
    // Counted before and after two logins, one of which fails, so a connection left open by either
    // login would raise the count.
    int before = openDatabaseConnections();
    new Applet().login("anovak", false);
    new Applet().login("nobody", false);
    assertEquals(before, openDatabaseConnections());
  }
}
