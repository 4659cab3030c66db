/*
 * Runs the two key-generating applets with no host: each test calls init(), fills the form fields,
 * presses Generate, then checks the status text and the files the applet wrote under user.home.
 * The certificate applet needs the CA key files that the CA applet writes, so within one home
 * generateCAKeys must come first. The TemporaryFolder rule makes a new folder per test and the
 * @Before points user.home at it, so every test starts from an empty home. generateCAKeys,
 * generateCertificate and readPrivateKey are public and static so LoginServletTest can reuse them.
 */
package generatekeys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sun.security.util.DerValue;

// The applets run under a display (xvfb-run; without one these tests are skipped); their buttons
// are pressed with user.home a temporary folder.
public class AppletsTest {
  @Rule public TemporaryFolder home = new TemporaryFolder();
  private String realHome;

  @Before public void setHome() {
    // Read before the assumption because @After still runs when the assumption skips the test, and
    // setProperty would throw on a null value.
    realHome = System.getProperty("user.home");
    assumeFalse("applets need a display", GraphicsEnvironment.isHeadless());
    // The applets write their key, certificate and keystore files under user.home, which is where
    // the tests read them back from.
    System.setProperty("user.home", home.getRoot().getPath());
  }

  @After public void restoreHome() {
    System.setProperty("user.home", realHome);
  }

  public static String generateCAKeys() {
    AppletGenerateCAKeys applet = new AppletGenerateCAKeys();
    applet.init();
    // doClick calls the button's action listeners on this thread before it returns, which is why
    // the label can be read straight away.
    applet.jButtonGenerate.doClick();
    return applet.jLabelStatusText.getText();
  }

  /**
   * Returns the applet's status line; unless the same home already holds the CA key files, the
   * applet reports a failed step instead of success.
   */
  public static String generateCertificate(String x500Name, String role, String alias, String password) {
    AppletGenerateCertificates applet = new AppletGenerateCertificates();
    applet.init();
    applet.tfX500name.setText(x500Name);
    applet.tfAccessControlRole.setText(role);
    applet.tfKeyStoreAlias.setText(alias);
    applet.tfKeyStorePass.setText(password);
    applet.jButtonGenerate.doClick();
    return applet.tfStatus.getText();
  }

  public static PrivateKey readPrivateKey(File file) throws Exception {
    // The file must hold a PKCS#8 encoding of a DSA key; other content makes generatePrivate throw
    // InvalidKeySpecException.
    return KeyFactory.getInstance("DSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath())));
  }

  private PublicKey caPublicKey() throws Exception {
    // pubKeyFileCA holds an X.509 SubjectPublicKeyInfo encoding, read back as a DSA public key.
    byte[] encoded = Files.readAllBytes(new File(home.getRoot(), "pubKeyFileCA").toPath());
    return KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(encoded));
  }

  @Test public void caAppletWritesItsKeyPairIntoTheHomeDirectory() throws Exception {
    assertEquals("Completed with success.", generateCAKeys());
    DSAPrivateKey caKey = (DSAPrivateKey) readPrivateKey(new File(home.getRoot(), "privKeyFileCA"));
    // The prime p of a DSA key made with 2048-bit parameters is 2048 bits long.
    assertEquals(2048, caKey.getParams().getP().bitLength());
    // Signing three bytes with the private key file and verifying them with the public key file
    // shows that the two files hold one key pair.
    Signature sig = Signature.getInstance("SHA256withDSA");
    sig.initSign(caKey);
    sig.update(new byte[] {1, 2, 3});
    byte[] signature = sig.sign();
    sig.initVerify(caPublicKey());
    sig.update(new byte[] {1, 2, 3});
    assertTrue(sig.verify(signature));
  }

  @Test public void certificateAppletStoresARoleCertificateSignedByTheCA() throws Exception {
    // The status is not checked here because the test above already checks it.
    generateCAKeys();
    assertEquals("Completed with success.", generateCertificate("CN=Ana Novak, OU=Cardiology, O=Hospital, C=SI", "md", "ana", "changeme"));

    // The certificate applet keeps a JKS keystore at home/.keystore, protected by the same
    // password as the key entry.
    KeyStore ks = KeyStore.getInstance("JKS");
    try (FileInputStream in = new FileInputStream(new File(home.getRoot(), ".keystore"))) {
      ks.load(in, "changeme".toCharArray());
    }
    X509Certificate cert = (X509Certificate) ks.getCertificate("ana");
    // verify throws unless the CA's private key signed the certificate, and checkValidity throws
    // unless the current time falls within the certificate's validity dates.
    cert.verify(caPublicKey());
    cert.checkValidity();
    // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so one DerValue
    // unwraps it; the role typed as md comes back upper-cased as MD.
    assertEquals("MD", new String(new DerValue(cert.getExtensionValue("2.5.29.67")).getOctetString()));
    // The applet also writes the certificate's DER encoding and the private key to files whose
    // names end in the alias.
    assertArrayEquals(cert.getEncoded(), Files.readAllBytes(new File(home.getRoot(), "certFilePhysicianAliasana").toPath()));
    assertArrayEquals(ks.getKey("ana", "changeme".toCharArray()).getEncoded(),
                      readPrivateKey(new File(home.getRoot(), "privKeyFileAliasana")).getEncoded());
  }

  @Test public void certificateAppletReportsTheStepThatFailed() throws Exception {
    String name = "CN=Ana Novak, OU=Cardiology, O=Hospital, C=SI";
    // No CA key files exist yet in the fresh home, so the applet fails and reports its numbered
    // step 8.
    assertTrue(generateCertificate(name, "md", "ana", "changeme").startsWith("8. step exception"));
    generateCAKeys();
    // A name without attribute=value parts gets its own message rather than a step number.
    assertEquals("Incorrect format of X500Name.", generateCertificate("Ana Novak", "md", "ana", "changeme"));
    generateCertificate(name, "md", "ana", "changeme");
    // Once .keystore exists under the password changeme, a request with another alias and password
    // fails at step 10.
    assertTrue(generateCertificate(name, "nurse", "eva", "other").startsWith("10. step exception"));
  }
}
