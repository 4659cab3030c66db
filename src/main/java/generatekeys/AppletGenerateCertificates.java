/*
 * Issues a DSA key pair and an X.509 v3 certificate that carries the entered role, then stores
 * them in the user's keystore and in files in the home directory. init lays out fields for the
 * X.500 name, role, keystore alias and keystore password, plus a button and a status field, and
 * the button's listener calls jButtonGenerate_actionPerformed. That method runs a fixed chain of
 * steps: generate the keys, DER-encode the role into a certificate extension, build the
 * certificate info, and read the authority private key written by AppletGenerateCAKeys. It then
 * signs the certificate, updates the keystore, and writes the certificate and private key files.
 * Any step that fails shows its message in the status field and stops the chain.
 */
package generatekeys;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import sun.security.provider.DSAPrivateKey;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.Extension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * This class is an applet for generation of certificates for access control.
 * A new key pair is generated and the entered role is put into an extension field of the certificate.
 * The certificate is signed with the certification authority private key read from the user's
 * home directory. Then key and certificate are stored in the keystore under the entered alias,
 * protected by the entered keystore password, and also saved to files in the home directory.
 */
public class AppletGenerateCertificates extends JApplet
{
	/**
	 * Chooses where getParameter reads values: from system properties when true, from applet
	 * parameters when false.
	 */
	boolean isStandalone = false;
	GridLayout gridLayout1 = new GridLayout();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel6 = new JPanel();
	JLabel jLabelTitle = new JLabel();
	ButtonGroup buttonGroup1 = new ButtonGroup();
	JPanel jPanel8 = new JPanel();
	JPanel jPanel3 = new JPanel();
	JPanel jPanel5 = new JPanel();
	JLabel jLabelPhysicianRole = new JLabel();
	JTextField tfAccessControlRole = new JTextField();
	JPanel jPanel7 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JLabel jLabelSeparator = new JLabel();
	JLabel jLabelX500Name = new JLabel();
	JTextField tfX500name = new JTextField();
	JLabel jLabelKeyStoreAlias = new JLabel();
	JTextField tfKeyStoreAlias = new JTextField();
	ButtonGroup buttonGroup2 = new ButtonGroup();
	JPanel jPanel10 = new JPanel();
	GridLayout gridLayout3 = new GridLayout();
	JPanel jPanel4 = new JPanel();
	GridLayout gridLayout2 = new GridLayout();
	JPanel jPanel9 = new JPanel();
	JButton jButtonGenerate = new JButton();
	JTextField tfKeyStorePass = new JTextField();
	JLabel jLabelPassword = new JLabel();
	JLabel jLabelStatus = new JLabel();
	JTextField tfStatus = new JTextField();
	FlowLayout flowLayout1 = new FlowLayout();

	//Constructor
	public AppletGenerateCertificates()
	{
	}

	//Initialize the applet
	public void init()
	{
		// A failure while building the components is only printed, which can leave a partly built
		// form.
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	//Component initialization
	private void jbInit() throws Exception
	{
		this.getContentPane().setBackground(Color.white);
		Toolkit t = Toolkit.getDefaultToolkit();
		Dimension d = t.getScreenSize();
		// Sizes the applet to the full screen resolution.
		this.setSize(d);
		this.getContentPane().setLayout(gridLayout1);
		gridLayout1.setRows(9);
		// With nine rows fixed, GridLayout ignores the seven columns and uses (7 + 9 - 1) / 9 = 1
		// column, so the seven panels added below fill the top seven rows.
		gridLayout1.setColumns(7);
		gridLayout1.setHgap(1);
		jPanel1.setBackground(Color.white);
		jPanel6.setBackground(Color.white);
		jLabelTitle.setFont(new Font("Dialog", Font.BOLD, 22));
		jLabelTitle.setToolTipText("");
		jLabelTitle.setText("Key and certificate generation");
		jPanel3.setBackground(Color.white);
		jPanel5.setBackground(Color.white);
		jLabelPhysicianRole.setFont(new Font("Dialog", Font.PLAIN, 18));
		jLabelPhysicianRole.setPreferredSize(new Dimension(116, 24));
		jLabelPhysicianRole.setText("Role");
		tfAccessControlRole.setFont(new Font("SansSerif", Font.PLAIN, 18));
		tfAccessControlRole.setPreferredSize(new Dimension(200, 28));
		jPanel7.setBackground(Color.white);
		jPanel2.setBackground(Color.white);
		jLabelSeparator.setFont(new Font("Dialog", Font.PLAIN, 18));
		jLabelX500Name.setFont(new Font("Dialog", Font.PLAIN, 18));
		jLabelX500Name.setPreferredSize(new Dimension(576, 24));
		jLabelX500Name.setText("X500Name(CN=name, OU=orgUnit, O=org, C=country)       ");
		tfX500name.setFont(new Font("SansSerif", Font.PLAIN, 18));
		tfX500name.setPreferredSize(new Dimension(650, 28));
		tfX500name.setToolTipText("");
		jLabelKeyStoreAlias.setFont(new Font("Dialog", Font.PLAIN, 18));
		jLabelKeyStoreAlias.setText("Keystore alias");
		tfKeyStoreAlias.setFont(new Font("Dialog", Font.PLAIN, 18));
		tfKeyStoreAlias.setPreferredSize(new Dimension(200, 28));
		jPanel10.setLayout(gridLayout3);
		jPanel4.setBackground(Color.white);
		jPanel4.setLayout(gridLayout2);
		gridLayout2.setRows(2);
		jButtonGenerate.setFont(new Font("Dialog", Font.PLAIN, 18));
		jButtonGenerate.setToolTipText("");
		jButtonGenerate.setText("Generate certificate");
		// The listener runs on the event dispatch thread, so the form does not respond until the
		// whole chain finishes.
		jButtonGenerate.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButtonGenerate_actionPerformed(e);
			}
		}

		                                 );
		tfKeyStorePass.setFont(new Font("Dialog", Font.PLAIN, 18));
		tfKeyStorePass.setPreferredSize(new Dimension(200, 28));
		jLabelPassword.setFont(new Font("Dialog", Font.PLAIN, 18));
		jLabelPassword.setToolTipText("");
		jLabelPassword.setText("Keystore password");
		jPanel9.setBackground(Color.white);
		jPanel9.setFont(new Font("Dialog", Font.PLAIN, 18));
		jPanel9.setLayout(flowLayout1);
		jLabelStatus.setFont(new Font("Dialog", Font.PLAIN, 18));
		jLabelStatus.setPreferredSize(new Dimension(119, 24));
		jLabelStatus.setHorizontalAlignment(SwingConstants.LEFT);
		jLabelStatus.setText("Status    ");
		tfStatus.setFont(new Font("Dialog", Font.PLAIN, 18));
		tfStatus.setMinimumSize(new Dimension(200, 21));
		tfStatus.setPreferredSize(new Dimension(500, 21));
		this.getContentPane().add(jPanel1, null);
		jPanel1.add(jLabelTitle, null);
		this.getContentPane().add(jPanel2, null);
		jPanel2.add(jLabelSeparator, null);
		this.getContentPane().add(jPanel7, null);
		jPanel7.add(jLabelX500Name, null);
		jPanel7.add(tfX500name, null);
		this.getContentPane().add(jPanel5, null);
		jPanel5.add(jLabelPhysicianRole, null);
		jPanel5.add(tfAccessControlRole, null);
		jPanel5.add(jLabelKeyStoreAlias, null);
		jPanel5.add(tfKeyStoreAlias, null);
		this.getContentPane().add(jPanel3, null);
		jPanel3.add(jLabelPassword, null);
		jPanel3.add(tfKeyStorePass, null);
		this.getContentPane().add(jPanel6, null);
		jPanel6.add(jButtonGenerate, null);
		this.getContentPane().add(jPanel10, null);
		jPanel10.add(jPanel4, null);
		jPanel4.add(jPanel9, null);
		jPanel9.add(jLabelStatus, null);
		jPanel9.add(tfStatus, null);
	}

	//Get a parameter value
	public String getParameter(String key, String def)
	{
		// In standalone mode this reads a system property. Otherwise it reads the applet parameter
		// and falls back to def when that parameter is absent.
		return isStandalone ? System.getProperty(key, def) :
		       (getParameter(key) != null ? getParameter(key) : def);
	}

	//Get Applet information
	public String getAppletInfo()
	{
		return "Applet Information";
	}

	//Get parameter info
	public String[][] getParameterInfo()
	{
		return null;
	}

	//Use the system look and feel
	static
	{
		// Runs when the class loads, before the instance fields create their components, so every
		// component takes the system look and feel. If the look and feel cannot be set, the
		// default stays and no error is shown.
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e)
		{}
	}

	void jButtonGenerate_actionPerformed(ActionEvent e)
	{
		PublicKey pub = null;
		PrivateKey priv = null;
		CertificateExtensions certExt = null;
		// The wait cursor stays on until the last line of the method, which resets it whether the
		// chain succeeds or fails.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		String workDir = System.getProperty("user.home");
		File caKeyFile = null;
		File keyStoreFile = null;
		File certFile = null;
		File privKeyFile = null;
		FileOutputStream outFile = null;
		FileInputStream privInFile = null;

		try
		{
			// Each step shows its own failure in the status field and throws a bare exception. The
			// outer catch swallows that exception, so the message stays visible and the later
			// steps are skipped.
			try
			{
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DSA");
				SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
				// The user key is 1024-bit DSA, smaller than the 2048-bit authority key.
				keyGen.initialize(1024, random);
				KeyPair pair = keyGen.generateKeyPair();
				priv = pair.getPrivate();
				pub = pair.getPublic();
			}
			catch(Exception keyGenException)
			{
				tfStatus.setText("Exception keys generation = " + keyGenException);
				throw new Exception();
			}

			// The role is upper-cased before encoding, so "nurse" and "Nurse" both give "NURSE".
			// getBytes uses the platform default charset.
			String role = tfAccessControlRole.getText().toUpperCase();
			DerValue dv = null;
			DerOutputStream dos = new DerOutputStream();
			DerInputStream dis = null;
			byte[] extBytes;
			byte[] octetBytes;
			byte[] octets;
			Extension profession = null;

			try
			{
				// Wraps the role bytes in a DER OCTET STRING. For NURSE the five bytes become
				// seven: a tag byte, a length byte of 5, then the text.
				dos.putOctetString(role.getBytes());
				octets = dos.toByteArray();
			}
			catch(Exception octetsException)
			{
				tfStatus.setText("First step exception = " + octetsException.toString());
				throw new Exception();
			}

			try
			{
				// Steps 2 to 4 parse the encoding back into a DerValue. extBytes is the full
				// encoding again, with tag and length included, and these bytes become the
				// extension value.
				dis = new DerInputStream(octets);
			}
			catch(Exception disException)
			{
				tfStatus.setText("2. step exception = " + disException.toString());
				throw new Exception();
			}

			try
			{
				dv = dis.getDerValue();
			}
			catch(Exception derValueException)
			{
				tfStatus.setText("3. step exception = " + derValueException.toString());
				throw new Exception();
			}

			try
			{
				octetBytes = dv.getOctetString();
				extBytes = dv.toByteArray();
			}
			catch(Exception octetStringException)
			{
				tfStatus.setText("4. step exception = " + octetStringException);
				throw new Exception();
			}

			try
			{
				ObjectIdentifier oi = ObjectIdentifier.of("2.5.29.67");
				// Creates a non-critical extension under the fixed object identifier, with the
				// wrapped role as its value.
				profession = new Extension(oi, false, extBytes);
			}
			catch(Exception extensionException)
			{
				tfStatus.setText("5. step exception = " + extensionException.toString());
				throw new Exception();
			}

			try
			{
				certExt = new CertificateExtensions();
				// The set holds a single entry, the role extension, stored under the name
				// "extensions".
				certExt.set("extensions", profession);
			}
			catch(Exception eExt)
			{
				tfStatus.setText("6. step exception = " + eExt);
				throw new Exception();
			}

			X509CertImpl cert;
			X500Name name = null;

			try
			{
				// Parses the entered distinguished name, in the form CN=name, OU=orgUnit, O=org,
				// C=country. A parse failure shows the format message.
				name = new X500Name(tfX500name.getText());
			}
			catch(Exception ex500)
			{
				tfStatus.setText("Incorrect format of X500Name.");
				throw new Exception();
			}

			PrivateKey privKeyCA = null;

			try
			{
				X509CertInfo certinfo = new X509CertInfo();
				// An X.509 v3 certificate, the version that allows extensions.
				CertificateVersion cv = new CertificateVersion(CertificateVersion.V3);
				// Every certificate issued here gets serial number 1.
				CertificateSerialNumber csn = new CertificateSerialNumber(1);
				// The declared algorithm must match the SHA256WithDSA signature applied with the DSA
				// CA key in step 9.
				ObjectIdentifier algorithmOid = AlgorithmId.get("SHA256withDSA").getOID();
				CertificateAlgorithmId cai = new CertificateAlgorithmId(new AlgorithmId(algorithmOid));
				// The validity period starts at the current time and lasts eight years.
				Calendar validity = Calendar.getInstance();
				Date notBefore = validity.getTime();
				validity.add(Calendar.YEAR, 8);
				Date notAfter = validity.getTime();
				CertificateValidity cval = new CertificateValidity(notBefore, notAfter);
				CertificateX509Key key = new CertificateX509Key(pub);
				certinfo.set("version", cv);
				certinfo.set("serialNumber", csn);
				certinfo.set("algorithmID", cai);
				// The entered name is used as both the issuer and the subject.
				certinfo.set("issuer", name);
				certinfo.set("validity", cval);
				certinfo.set("subject", name);
				certinfo.set("key", key);
				certinfo.set("extensions", certExt);
				// The certificate is built unsigned here, and step 9 signs it.
				cert = new X509CertImpl(certinfo);
			}
			catch(Exception certInfoException)
			{
				tfStatus.setText("7. step exception = " + certInfoException.toString());
				throw new Exception();
			}

			try
			{
				// Requires AppletGenerateCAKeys to have written privKeyFileCA first. Without that
				// file the open fails and the step 8 message is shown.
				caKeyFile = new File(workDir + File.separator + "privKeyFileCA");

				privInFile = new FileInputStream(caKeyFile);
				byte[] keyBody = new byte[1024];
				// Reads the file in a single call of at most 1024 bytes. DSAPrivateKey then parses
				// the encoded authority key from that buffer.
				privInFile.read(keyBody);
				privKeyCA = new DSAPrivateKey(keyBody);
				privInFile.close();
			}
			catch(Exception caKeyException)
			{
				tfStatus.setText("8. step exception = " + caKeyException);
				throw new Exception();
			}

			try
			{
				// Signs with the authority key, while the key inside the certificate stays the
				// newly generated public key.
				cert.sign(privKeyCA, "SHA256WithDSA");
			}
			catch(Exception signException)
			{
				tfStatus.setText("9. step exception = " + signException.toString());
				throw new Exception();
			}

			String aliasKeystore = tfKeyStoreAlias.getText();
			// Key and certificate are added to the keystore in the user's home directory under the alias.
			try
			{
				// A JKS keystore kept as .keystore in the home directory.
				KeyStore ks = KeyStore.getInstance("JKS");
				String s_storepass = tfKeyStorePass.getText();
				char [] storepass = s_storepass.toCharArray();
				keyStoreFile = new File(workDir + File.separator + ".keystore");
				// An existing keystore is loaded with the entered password, so a wrong password
				// fails at this point. When the file is absent, an empty keystore is created.
				if (keyStoreFile.exists())
				{
					FileInputStream storeStream = new FileInputStream(keyStoreFile);
					ks.load(storeStream, storepass);
					storeStream.close();
				}
				else
				{
					ks.load(null, null);
				}
				// Stores the new private key under the alias, protected by the keystore password,
				// with the signed certificate as its one-element chain. An existing entry under
				// the same alias is replaced.
				ks.setKeyEntry(aliasKeystore, priv, storepass, new Certificate[]{cert});
				// The whole keystore, with the old entries plus the new one, is written back over
				// the file.
				FileOutputStream storeStreamO = new FileOutputStream(keyStoreFile);
				ks.store(storeStreamO, storepass);
				storeStreamO.close();
			}
			catch(Exception keyStoreException)
			{
				tfStatus.setText("10. step exception = " + keyStoreException);
				throw new Exception();
			}

			try
			{
				// The file name ends with the alias, so alias user1 gives
				// certFilePhysicianAliasuser1. The certificate is written in its DER encoding.
				certFile = new File(workDir + File.separator + "certFilePhysicianAlias" + aliasKeystore);
				outFile = new FileOutputStream(certFile);
				cert.encode(outFile);
				outFile.close();
			}
			catch(Exception certException)
			{
				tfStatus.setText("Saving certificate exception:" + certException.toString());
				throw new Exception();
			}

			try
			{
				privKeyFile = new File(workDir + File.separator + "privKeyFileAlias" + aliasKeystore);
				outFile = new FileOutputStream(privKeyFile);
				// Writes the same key that went into the keystore, as raw encoded bytes in the
				// same form as the authority key file.
				byte[] keyBytes = priv.getEncoded();
				outFile.write(keyBytes);
				outFile.close();
			}
			catch(Exception privKeyException)
			{
				tfStatus.setText("Saving priv. key exception " + privKeyException);
				throw new Exception();
			}
			// Reached only when every step succeeds.
			tfStatus.setText("Completed with success.");
		}
		catch(Exception e1)
		{}

		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
}
