/*
 * Implements a challenge-response login over three requests that share state only through the HTTP
 * session. A GET with START=1 creates a random challenge, stores it in the session and returns its
 * raw bytes. A POST then stores the request body in the session as the signature. A later GET
 * without START=1 looks up the user's keystore alias in the database, checks that signature over
 * the challenge with the certificate's public key, and answers with an HTML page that shows a role
 * string read from a certificate extension.
 */
package medis;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.sql.dataset.ConnectionDescriptor;
import com.borland.dx.sql.dataset.Database;
import com.borland.dx.sql.dataset.QueryDataSet;
import com.borland.dx.sql.dataset.QueryDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import sun.security.util.DerValue;

public class LoginServlet extends HttpServlet {
  private static final String CONTENT_TYPE = "text/html";
  /**
   * Resolved once per servlet instance from the server process's user home, where doGet expects
   * the file ".keystore".
   */
  String workDir = System.getProperty("user.home");
/*
This servlet sends a random challenge to an applet, receives the applet's
DSA signature of it and verifies the signature with the public key of the
certificate stored in the keystore under the user's alias. Challenge and
signature are kept in the client's session and verified only once.

- public key in java certificate format
*/

  public void init() throws ServletException {  }

  //Process the HTTP Get request
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    String parameterStart = request.getParameter("START");
    try
    {
      //generate random
      if(parameterStart!=null &&
         parameterStart.equals("1"))
      {
        // The challenge is five bytes long. It is stored in the session under "b_random", which
        // the verifying GET reads back.
        byte[] b_random = new byte[5];
        request.getSession().setAttribute("b_random", b_random);
        try
        {
          // If this fails, the exception is only printed, and the array is still written to the
          // response below.
          SecureRandom srand = SecureRandom.getInstance("SHA1PRNG", "SUN");
          srand.nextBytes(b_random);
        }
        catch(Exception e) { System.out.println(e);}
        try
        {
          // The challenge is sent as raw binary, one byte per write, with no encoding.
          response.setContentType("application/octet-stream");
          ServletOutputStream out = response.getOutputStream();
          for(int i=0;i<b_random.length;i++)
          {
            out.write(b_random[i]);
          }
          out.flush();
          out.close();
        }
        catch(Exception e) { System.out.println(e);}
      }
      else
      {
        //Verify the signature
        response.setContentType(CONTENT_TYPE);
        String parameterUsername = request.getParameter("USERNAME");
        HttpSession session = request.getSession();
        byte[] b_random = (byte[])session.getAttribute("b_random");
        byte[] b_fromApplet = (byte[])session.getAttribute("b_fromApplet");
        // Both attributes are removed before any check runs, so a failed attempt also uses up the
        // challenge and the client must request START=1 again.
        session.removeAttribute("b_random");
        session.removeAttribute("b_fromApplet");
        // Runs inside the outer try, so a database failure ends in the unsuccessful-authentication
        // page.
        String keyStoreAlias = selectAliasFromDatabase(parameterUsername);
        try
        {
          KeyStore ks =  KeyStore.getInstance("JKS");
          char[] storepass = {'c','h','a','n','g','e','m','e'};
          FileInputStream fileInputStreamKeystore =
            new FileInputStream(new File(workDir+File.separator+".keystore"));
          try
          {
            ks.load(fileInputStreamKeystore, storepass);
            // The stream is closed only when loading succeeds.
            fileInputStreamKeystore.close();
          }
          catch(Exception e)
          {
            System.out.println("keystore couldn't be found: "+e.toString());
            // A plain Exception is thrown so that control reaches the outer handlers, which print
            // the failure page.
            throw new Exception();
          }
          System.out.println("keyStoreAlias = "+keyStoreAlias);
          PublicKey pubKey = null;
          X509Certificate certificate = (X509Certificate)ks.getCertificate(keyStoreAlias);
          try
          {
            // A missing alias gives a null certificate, and the resulting exception is handled
            // here.
            pubKey = certificate.getPublicKey();
          }
          catch(Exception e)
          {
            System.out.println("keystore alias couldn't be found: "+e.toString());
            throw new Exception();
          }
          //verify
          Signature sig = Signature.getInstance("SHA1withDSA");
          sig.initVerify(pubKey);
          sig.update(b_random);
          // The check assumes doPost stored the signature for this same session before this GET.
          boolean verifies = sig.verify(b_fromApplet);
          System.out.println("signature verifies: "+verifies);

          //get role from certificate
          String extValue = "";
          try
          {
            String id = "2.5.29.67";
            // getExtensionValue returns the extension as a DER OCTET STRING, and DerValue unwraps
            // it to the inner bytes. Any failure leaves extValue empty, so a verified user sees an
            // empty role.
            byte[] extBytes = certificate.getExtensionValue(id);
            DerValue derValue = new DerValue(extBytes);
            extBytes = derValue.getOctetString();
            // The bytes are decoded with the platform default charset.
            extValue = new String(extBytes);
            System.out.println("extValue = "+extValue);
          }
          catch(Exception e) { System.out.println(e);}
          PrintWriter out = response.getWriter();
          if(verifies)
          {
            out.println("<html>");
            out.println("<head><title>LoginServlet</title></head>");
            out.println("<body>");
            out.println("<p>Successful authentication.</p>");
            out.println("<p>ROLE = "+extValue+"</p>");
            out.println("</body></html>");
          }
          else
          {
            // A signature that fails verification gives the same page as an exception.
            printUnsuccessfulAuthentication(out);
          }
        }
        catch(Exception e)
        {
          System.out.println("Exception = "+e);
          // Rethrown to the handler at the end of doGet, which writes the failure page.
          throw e;
        }
      }//if(parameterStart!=null && equals(1))
    }// try
    catch(Exception e)
    {
      System.out.println(e);
      // Reached for any exception in either branch, including the database lookup and keystore
      // loading.
      printUnsuccessfulAuthentication(response.getWriter());
    }
  }//doGet

  private void printUnsuccessfulAuthentication(PrintWriter out)
  {
    out.println("<html>");
    out.println("<head><title>LoginServlet</title></head>");
    out.println("<body>");
    out.println("<p>Unsuccessful authentication.</p>");
    out.println("</body></html>");
  }

  //Process the HTTP Post request
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    response.setContentType(CONTENT_TYPE);
    //read digital signature from the applet
    ServletInputStream servletInputStream = request.getInputStream();
    // At most 1000 bytes are kept, and any further body bytes are never read.
    byte[] b_fromApplet = new byte[1000];
    int temp;
    int[] intsFromApplet = new int[2000];
    int count = 0;
    System.out.println("Step 1.");
    try
    {
      while (count < b_fromApplet.length &&
             (temp=servletInputStream.read()) != -1)
      {
        if(temp<128) intsFromApplet[count] = temp;
        else intsFromApplet[count] = temp-256;
        count++;
      }
    }
    catch(Exception e) { System.out.println(e);}
    servletInputStream.close();
    for(int i=0;i<count;i++)
    {
      b_fromApplet[i] = (byte)intsFromApplet[i];
    }
    // copyOf trims the buffer to the count of bytes actually read, so Signature.verify receives
    // exactly the posted bytes.
    request.getSession().setAttribute("b_fromApplet", Arrays.copyOf(b_fromApplet, count));
    System.out.println("Step 2.");
  }//doPost

  //Clean up resources
  public void destroy() {  }

/*------------------------
queries the database for the keystore alias
of the user's digital certificate
----------------------------*/

  private String selectAliasFromDatabase(String parameterUsername) throws Exception
  {
    Database medis_db = new Database();
    QueryDataSet queryDataSetUser = new QueryDataSet();
    medis_db.setConnection(
      new com.borland.dx.sql.dataset.ConnectionDescriptor(
      "jdbc:odbc:MEDIS_ACCESS_DS", "", "",
      false, "sun.jdbc.odbc.JdbcOdbcDriver"));
    // quotes are doubled so the user name stays inside the SQL literal
    String safeUsername = parameterUsername == null ? null : parameterUsername.replace("'", "''");
    // A null user name is concatenated as the text null, so the query compares against 'null'.
    queryDataSetUser.setQuery(new QueryDescriptor(medis_db,
      "SELECT APP_USER.USERNAME,APP_USER.KEYSTORE_ALIAS "+
      "FROM\"C:\\HISCode\\MEDIS\\MEDIS\".APP_USER "+
      "WHERE USERNAME = '"+safeUsername+"'",
      null, true, 0));
    try
    {
      queryDataSetUser.open();
      // If several rows match, the alias is taken from the last one.
      queryDataSetUser.last();
      String keyStoreAlias = queryDataSetUser.getString("KEYSTORE_ALIAS");
      queryDataSetUser.closeStatement();
      return keyStoreAlias;
    }
    finally
    {
      // Runs even when open or getString throws. The exception still propagates to doGet.
      medis_db.closeConnection();
    }
  }

  private void jbInit() throws Exception {
  }
  
  /**
   * jbInit is empty, so construction only prints a stack trace if it ever throws.
   */
  public LoginServlet() {
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
}//LoginServlet
