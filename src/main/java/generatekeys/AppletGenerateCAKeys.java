/*
 * Generates a DSA key pair for a certification authority when the button is pressed and writes
 * both keys to files in the user's home directory. init builds a form with a title, the button and
 * a status label. The button's listener calls jButtonGenerate_actionPerformed, which generates the
 * pair, writes the public key, then writes the private key, and reports the outcome in the status
 * label. AppletGenerateCertificates reads the private key file written here to sign certificates,
 * so this applet must run first.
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
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import sun.security.x509.CertificateX509Key;

/**
 * This class is an applet for generation of certification authority keys.
 */
public class AppletGenerateCAKeys extends JApplet
{
	/**
	 * Chooses where getParameter reads values: from system properties when true, from applet
	 * parameters when false.
	 */
	boolean isStandalone = false;
	ButtonGroup buttonGroup1 = new ButtonGroup();
	GridLayout gridLayout1 = new GridLayout();
	JPanel jPanel2 = new JPanel();
	JLabel jLabelTitle = new JLabel();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel3 = new JPanel();
	JButton jButtonGenerate = new JButton();
	FlowLayout flowLayout1 = new FlowLayout();
	JLabel jLabelStatusText = new JLabel();
	JLabel jLabelStatus = new JLabel();

	//Constructor
	public AppletGenerateCAKeys()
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
		this.getContentPane().setLayout(gridLayout1);
		gridLayout1.setColumns(1);
		// With five rows fixed, GridLayout uses (3 + 5 - 1) / 5 = 1 column, so the three panels
		// added below fill the top three rows and the last two rows stay empty.
		gridLayout1.setRows(5);
		jLabelTitle.setFont(new Font("Dialog", Font.PLAIN, 20));
		jLabelTitle.setText("Key pair generation");
		jPanel1.setBackground(Color.white);
		jPanel1.setFont(new Font("Dialog", Font.PLAIN, 14));
		jPanel1.setLayout(flowLayout1);
		jButtonGenerate.setFont(new Font("Dialog", Font.PLAIN, 14));
		jButtonGenerate.setText("Generate keys");
		// The listener runs on the event dispatch thread, so the form does not respond until key
		// generation and file writing finish.
		jButtonGenerate.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButtonGenerate_actionPerformed(e);
			}
		}

		                                 );
		jPanel2.setBackground(Color.white);
		jPanel3.setBackground(Color.white);
		jLabelStatusText.setFont(new Font("Dialog", Font.PLAIN, 14));
		jLabelStatusText.setBorder(BorderFactory.createLoweredBevelBorder());
		jLabelStatusText.setPreferredSize(new Dimension(280, 20));
		jLabelStatus.setFont(new Font("Dialog", Font.PLAIN, 14));
		jLabelStatus.setText("Status");
		this.getContentPane().add(jPanel2, null);
		jPanel2.add(jLabelTitle, null);
		this.getContentPane().add(jPanel3, null);
		jPanel3.add(jButtonGenerate, null);
		this.getContentPane().add(jPanel1, null);
		jPanel1.add(jLabelStatus, null);
		jPanel1.add(jLabelStatusText, null);

		Toolkit t = Toolkit.getDefaultToolkit();
		Dimension d = t.getScreenSize();
		// Sizes the applet to the full screen resolution.
		this.setSize(d);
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
		CertificateX509Key key = null;
		byte[] keyBytes;
		String workDir = System.getProperty("user.home");
		File pubKeyFile = null;
		File privKeyFile = null;
		FileOutputStream outFile = null;
		// The wait cursor stays on until the last line of the method, which resets it whether the
		// steps succeed or fail.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		try
		{
			// Each step shows its own failure in the status label and throws a bare exception. The
			// outer catch swallows that exception, so the message stays visible and the remaining
			// steps are skipped.
			try
			{
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DSA");
				SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
				// Uses 2048-bit DSA parameters with randomness from the SUN provider's SHA1PRNG. A
				// missing provider or algorithm ends in the key generation message.
				keyGen.initialize(2048, random);
				KeyPair pair = keyGen.generateKeyPair();
				priv = pair.getPrivate();
				pub = pair.getPublic();
				// Wraps the public key so that its DER encoding can be written to a stream.
				key = new CertificateX509Key(pub);
			}
			catch(Exception keyGenException)
			{
				jLabelStatusText.setText("Exception generate key=" + keyGenException);
				throw new Exception();
			}

			try
			{
				//Public key of the certification authority is saved in the user's home directory
				pubKeyFile = new File(workDir + File.separator + "pubKeyFileCA");
				// Opening the stream truncates any existing file, so a second run overwrites the
				// previous authority keys.
				outFile = new FileOutputStream(pubKeyFile);
				key.encode(outFile);
				outFile.close();
			}
			catch(Exception pubKeyException)
			{
				jLabelStatusText.setText("Pub. key exception " + pubKeyException);
				throw new Exception();
			}

			try
			{
				//Private key of the certification authority is saved in the user's home directory
				privKeyFile = new File(workDir + File.separator + "privKeyFileCA");
				outFile = new FileOutputStream(privKeyFile);
				// getEncoded gives the standard PKCS#8 encoding of the DSA private key.
				// AppletGenerateCertificates parses these bytes back with DSAPrivateKey.
				keyBytes = priv.getEncoded();
				outFile.write(keyBytes);
				outFile.close();
			}
			catch(Exception privKeyException)
			{
				jLabelStatusText.setText("Priv. key exception " + privKeyException);
				throw new Exception();
			}
			// Reached only when all three steps succeed.
			jLabelStatusText.setText("Completed with success.");
		}
		catch(Exception e1)
		{}

		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
}
