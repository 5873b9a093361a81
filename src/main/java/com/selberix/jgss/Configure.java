package com.selberix.jgss;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 Utility to configure the JGSS client.

 Supports both Sun and IBM JREs.
 <p>
 Run it once to configure; run it again to test the configuration
 with a Kerberos login.
 <ol>
 <li>Adds a line to the java.security file pointing to iscLogin.conf:
     <pre>
     login.config.url.N=file:${java.home}/lib/security/iscLogin.conf
     </pre>
 <li>Writes iscLogin.conf with the entries "com.sun.security.jgss.initiate"
     and "iscTest", using the Sun or IBM Krb5LoginModule.
 <li>Optionally writes a krb5.conf file with the realm and KDCs entered
     by the user.
 </ol>
 */

public class Configure {
	/**
	 * If java.security does not yet hold the iscLogin.conf entry, the files are written and the
	 * program exits asking for a re-run. Once the entry is present, the files are written again
	 * and a Kerberos login is tried with the iscTest entry.
	 */
	public static void main(String args[]) {
		String JAVA_HOME = System.getProperty("java.home");
		String FILE_SEPARATOR = System.getProperty("file.separator");
		File f;
		String INSTALL_OLD = ".old";
		String file;
		String msg;
		PrintStream out;
		BufferedReader in;
		FileReader r;
		FileOutputStream fos;
		String str;
		int i,pos;
		boolean eof;
		boolean dc = false;
		int maxJavaSec = 0;

		 // for jaas.conf
		String DEFAULT_NAME = "iscLogin.conf";

		try {
			// configure Java Security java.security file:

			// The running JDK's security folder: conf/security from Java 9 on, lib/security before.
			String SECURITY_DIR = JAVA_HOME + FILE_SEPARATOR + "conf" + FILE_SEPARATOR + "security";
			if(new File(SECURITY_DIR).isDirectory() == false) {
				SECURITY_DIR = JAVA_HOME + FILE_SEPARATOR + "lib" + FILE_SEPARATOR + "security";
			}
			file = SECURITY_DIR + FILE_SEPARATOR + "java.security";
			// Without java.security there is nowhere to register the login file, so the program
			// stops with status 1.
			f = new File(file);
			if(f.exists() == false) {
				System.out.println(file + " does not exist.  Exiting.");
				System.exit(1);
			}
			r = new FileReader(f);
			in = new BufferedReader(r);
			eof = false;
			boolean configured = false;
			// Every line starting with login.config.url. is examined, whatever its length, so
			// each one counts either as the entry or toward the highest index.
			while(eof == false && configured == false) {
				str = in.readLine();
				if(str == null) {
					eof = true;
				} else if(str.startsWith("login.config.url.")) {
					// Only the text from '=' onward is compared, so the entry is recognised under
					// any index. For other entries the index must parse as an int; a non-numeric
					// one throws NumberFormatException out of main.
					if(str.substring(str.indexOf("=")).equals("=file:${java.home}/lib/security/iscLogin.conf")) {
						configured = true;
						// dc decides at the end between asking for a re-run and running the login
						// test.
						dc = true;
						System.out.println(file + " is properly configured.");
					} else {
						// figure out max number used so line is
						// added to end
						pos = Integer.parseInt(str.substring(17,str.indexOf("=")));
						if(pos > maxJavaSec) {
							maxJavaSec = pos;
						}
					}
				}
			}
			in.close();
			if(configured == false) {
				System.out.println("Configuring " + file + ".");
				// The file is opened in append mode, and the new entry takes the next index:
				// existing indexes 1 and 3 give login.config.url.4.
				fos = new FileOutputStream(f,true);
				out = new PrintStream(fos);
				out.println("");

				out.println("#");
				out.println("# InterSystems login configuration file");
				out.println("#");

				out.println(
					"login.config.url." +
					String.valueOf(maxJavaSec+1) +
					"=file:${java.home}/lib/security/iscLogin.conf");

				out.close();
			}

			// Figure out if using Sun or IBM JRE
			boolean SUN = false;
			try {
				// The Sun module is preferred when both are present; if neither is found, the
				// program exits.
				Class.forName("com.sun.security.auth.module.Krb5LoginModule");
				SUN = true;
			} catch(ClassNotFoundException ex) {
				try {
					Class.forName("com.ibm.security.auth.module.Krb5LoginModule");
				} catch(ClassNotFoundException ex2) {
					System.out.println("Can not resolve class Krb5LoginModule.  Exiting.");
					System.exit(1);
				}
			}

			// configure Java Security configure file:
			file = JAVA_HOME + FILE_SEPARATOR + "lib" + FILE_SEPARATOR + "security" +
						 FILE_SEPARATOR + DEFAULT_NAME;
			f = new File(file);
			// iscLogin.conf is rewritten from scratch on every run.
			if(f.exists() == true) {
				System.out.println("Updating " + file + ".");
				f.delete();
			}
			else {
				System.out.println("Creating " + file + ".");
			}
			fos = new FileOutputStream(f);
			out = new PrintStream(fos);

			out.println("/**");
			out.println(" * InterSystems login configuration file");
			out.println(" */");
			out.println("");
			out.println("com.sun.security.jgss.initiate {");
			if(SUN) {
				out.println("  com.sun.security.auth.module.Krb5LoginModule required useTicketCache=true;");
			} else {
				out.println("  com.ibm.security.auth.module.Krb5LoginModule required useDefaultCcache=false;");
			}
			out.println("};");
			out.println("");
			// The iscTest entry does not use the ticket cache, so the test login asks for name and
			// password through GSSCallbackHandler.
			out.println("iscTest {");
			if(SUN) {
				out.println("  com.sun.security.auth.module.Krb5LoginModule required useTicketCache=false;");
			} else {
				out.println("  com.ibm.security.auth.module.Krb5LoginModule required useDefaultCcache=false;");
			}
			out.println("};");
			out.close();

			String KRB5_FILE;

			// A krb5.conf location given by the java.security.krb5.conf property takes precedence
			// over the one in the JDK's security folder.
			KRB5_FILE = System.getProperty("java.security.krb5.conf");

			if(KRB5_FILE == null) {
				KRB5_FILE = SECURITY_DIR + FILE_SEPARATOR + "krb5.conf";
			}

			// prompt if user wants to create krb5 file

			in = new BufferedReader(new InputStreamReader(System.in));
			// createFile is inverted: true means leave KRB5_FILE alone, false means write it.
			boolean createFile = false;
			f = new File(KRB5_FILE);
			if(f.exists()) {
					// if file is present, do not make new one unless
					// user says so
					createFile = true;
					System.out.print(KRB5_FILE + " exists.\nReplace it?  [No]: ");
					str = in.readLine();
					// Only an answer starting with y or Y replaces the file; an empty answer keeps
					// the default of No.
					if(str.length() > 0 && str.substring(0,1).toUpperCase().equals("Y")) {
						System.out.println("Replacing " + KRB5_FILE + ".");
						// The existing file is kept beside the new one with the .old suffix.
						f.renameTo(new File(KRB5_FILE + INSTALL_OLD));
						f = new File(KRB5_FILE);
						createFile = false;
					}
			} else {
				// check if the system krb5 file is present, then prompt if user wants
				// KRB5_FILE created anyway
				file = null;
				str = null;
				String osName = System.getProperty("os.name");
				// str holds the placeholder realm of the stock system file. If the file still
				// contains it, the file counts as unconfigured and KRB5_FILE is written without
				// asking.
				if(osName.startsWith("Windows")) {
					file = "c:\\winnt\\krb5.ini";
				} else if(osName.equals("SunOS")) {
					file = "/etc/krb5/krb5.conf";
					str = "___default_realm___";
				} else if(osName.equals("Linux")) {
					file = "/etc/krb5.conf";
					str = "EXAMPLE.COM";
				}
				if(file != null) {
					File sysFile = new File(file);
					if(sysFile.exists()) {
						// found system top-level file

						createFile = true;  // default

						// first, see if it still has the placeholder realm
						if(str != null) {
							r = new FileReader(sysFile);
							BufferedReader sysIn = new BufferedReader(r);
							String line;
							eof = false;
							while(eof == false && createFile == true) {
								line = sysIn.readLine();
								if(line == null) {
									eof = true;
								} else if((line.indexOf("default_realm") >= 0) &&
													 (line.indexOf(str) >= 0)) {
									// still the placeholder realm
									createFile = false;
								}
							}
							sysIn.close();
						}
						if(createFile == true) {
							// OK, krb5.ini/krb5.conf appears to be configured; ask what to do...

							System.out.print(
								file + " exists.\n" +
								"Create " + KRB5_FILE + " anyway?  [No]: ");
							str = in.readLine();
							if(str.length() > 0 && str.substring(0,1).toUpperCase().equals("Y")) {
								createFile = false;
							}
						}
					}
				}
				if(createFile == false) {
					System.out.println("Creating " + KRB5_FILE + ".");
				}
			}
			if(createFile == false) {
					fos = new FileOutputStream(f);
					out = new PrintStream(fos);

					// The default realm is the host's domain in upper case, so host.example.org
					// gives EXAMPLE.ORG. A name without a dot gives the whole name.
					InetAddress localHost = InetAddress.getLocalHost();
					str = localHost.getCanonicalHostName();
					i = str.indexOf(".");
					String domain = str.substring(i+1);
					str = domain.toUpperCase();

					System.out.print("Kerberos realm [" + str + "]: ");
					msg = in.readLine();
					if(msg.length() > 0) {
						str = msg.toUpperCase();
					}

					out.println("[libdefaults]");
					out.println("    default_realm = " + str);
					// The enctype question is asked only on the IBM JRE.
					if(SUN == false) {
						System.out.print("Are Windows Domain Controllers being used as KDCs? [No]: ");
						msg = in.readLine();
						if(msg.length() > 0 && msg.substring(0,1).toUpperCase().equals("Y")) {
							out.println("    default_tkt_enctypes = des-cbc-crc");
							out.println("    default_tgs_enctypes = des-cbc-crc");
						}

					}
					out.println("");
					out.println("[realms]");
					out.println("    " + str + " = {");

					// ask for primary KDC:
					msg = null;
					eof = false;
					// Repeats until a non-empty name resolves; its canonical name is written as
					// both kdc and admin_server.
					while(eof == false) {
						System.out.print("Primary KDC: ");
						msg = in.readLine();
						if(msg.length() > 0) {
							try {
								msg = InetAddress.getByName(msg).getCanonicalHostName();
								out.println("        kdc = " + msg);
								out.println("        admin_server = " + msg);
								eof = true;
							} catch(UnknownHostException ex) {
								System.out.println("Unknown host.");
							}
						}

					}

					eof = false;
					// Each resolvable name adds a kdc line, unknown names are reported and
					// skipped, and an empty line ends the list.
					while(eof == false) {
						System.out.print("Additional KDC (<CR> when done): ");
						msg = in.readLine();
						if(msg.length() > 0) {
							try {
								msg = InetAddress.getByName(msg).getCanonicalHostName();
								out.println("        kdc = " + msg);
							} catch(UnknownHostException ex2) {
								System.out.println("Unknown host.");
							}
						} else {
							eof = true;
						}

					}

					out.println("    }");

					// A domain_realm mapping is written only when the realm differs from the
					// upper-cased domain. For example, domain corp.local with realm ADS gives
					// .corp.local = ADS and corp.local = ADS.
					if(str.equals(domain.toUpperCase()) == false) {
						out.println("");
						out.println("[domain_realm]");
						out.println("    ." + domain + " = " + str);
						out.println("    " + domain + " = " + str);
					}
					out.close();
			} // no KRB5 file
			// The login test runs only when java.security was already configured at the start of
			// this run.
			if(dc == false) {
				System.out.println(
					"Re-run this class to test configuration.");
				System.exit(0);
			} else {
				System.out.println("Testing configuration...");
				LoginContext lc = null;
				try {
					// "iscTest" must match the entry name written to iscLogin.conf above.
					lc = new LoginContext("iscTest",
																new GSSCallbackHandler());
					lc.login();
					System.out.println("Login test succeeded.");
				} catch(LoginException ex11) {
					System.out.println(ex11.toString());
					System.out.println("Login test failed.");
					System.exit(1);
				}


			}

		} catch(FileNotFoundException ex) {
			System.err.println(ex.toString());
			System.exit(1);
		} catch(IOException ex) {
			System.err.println(ex.toString());
			System.exit(1);
		} catch(java.lang.SecurityException ex) {
			System.err.println(ex.toString());
			System.exit(1);
		}

		System.out.println("Done!");
		}
}
