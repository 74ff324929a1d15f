package braravik;

import CylaLor.Base64Codec;
import CylaLor.ComponentHost;
import CylaLor.CryptoException;
import CylaLor.LicenseManager;
import CylaLor.NodeIdProvider;
import CylaLor.PBKDFEngine;

import java.beans.Beans;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * The PBKDF class generates cryptographic keys based on passwords.
 *
**/
public class PBKDF implements ComponentHost, Serializable {
	private transient String cache = null;

  public static final int pbHMACSHA1 = 0;
  public static final int pbHMACSHA224 = 1;
  public static final int pbHMACSHA256 = 2;
  public static final int pbHMACSHA384 = 3;
  public static final int pbHMACSHA512 = 4;
  public static final int pbHMACMD5 = 5;
  public static final int pbHMACRIPEMD160 = 6;
  public static final int pbSHA1 = 7;
  public static final int pbMD5 = 8;
  public static final int pbMD2 = 9;

  public static final int vPBKDF1 = 0;
  public static final int vPBKDF2 = 1;

  // Instance Variables
  private PBKDFEngine engine = null;
  /**
   * This is the same object handed to the engine, so both share one monitor. An empty array, so
   * it serializes with the bean and the engine and stays shared.
   */
  private Object lock = null;
  /**
   * This field is transient, so a deserialized instance has no listener until one is added again.
   */
  private transient PBKDFEventListener eventListener = null;

	private String runtimeLicense = null;
  /**
   * This is set after the first successful runtime key check, so config, createKey and reset
   * perform that check only once per instance.
   */
  private boolean licenseChecked = false;
	
  public String getAbout() {
    return AboutPropertyEditor.getAboutText();
  }
  public void setAbout(String about) {}
  
  /**
   * PBKDF class constructor.
	 **/
  public PBKDF() {
    this(null);
  }
  
  /**
   * PBKDF class constructor.
   * <p>
   * @param runtimeLicense the license key.
   */
  public PBKDF(String runtimeLicense) {
		this.runtimeLicense = runtimeLicense;

    try {
      lock = new Object[0];
      engine = new PBKDFEngine(this, lock);
      // The flag stays true while the defaults below are applied and is cleared after the try
      // block.
      engine.initializing = true;
      if (engine.needsGuiCheck()) {
        engine.setGuiAvailable(Beans.isGuiAvailable());
      }

      engine.setProductName("BraraVik");
      engine.setBuildNumber("9545");

      // initialize variables
      engine.setAlgorithm(0);
      engine.setIterations(10000);
      engine.setKeyLength(1024);
      engine.setPassword(new byte[0]);
      engine.setSalt(new byte[0]);
      engine.setUseHex(false);
      engine.setVersion(1);
    }
    catch (CryptoException e) {
      // Only a failure while creating the engine propagates. A later failure is swallowed, and the
      // setters after it do not run.
      if (engine == null) {
        throw e;
      }
    }

    engine.initializing = false;
  }

  /**
   * The Algorithm used to generate the key.
   *
   * The supported values are pbHMACSHA1 (0, the default), pbHMACSHA224 (1), pbHMACSHA256 (2),
   * pbHMACSHA384 (3), pbHMACSHA512 (4), pbHMACMD5 (5), pbHMACRIPEMD160 (6), pbSHA1 (7),
   * pbMD5 (8) and pbMD2 (9).
   *
	 **/
  public int getAlgorithm() {
    return engine.getAlgorithm();
  }
  public void setAlgorithm(int a) throws BraraVikException {
    try {
      engine.setAlgorithm(a);
    } catch (CryptoException e) {
      throw new BraraVikException(e,"PBKDF");
    }

  }

  /**
   * A count of PRF (HMAC) invocations to be performed to produce each block of output.
   *
	 **/
  public int getIterations() {
    return engine.getIterations();
  }
  public void setIterations(int c) throws BraraVikException {
    try {
      engine.setIterations(c);
    } catch (CryptoException e) {
      throw new BraraVikException(e,"PBKDF");
    }

  }

  /**
   * This is the generated key.
   * This property contains the resulting key.
   *
	 **/
  public byte[] getKey() {
    return engine.getKey();
  }
    

  /**
   * The desired length of the output key.
   *
	 **/
  public int getKeyLength() {
    return engine.getKeyLength();
  }
  public void setKeyLength(int k) throws BraraVikException {
    try {
      engine.setKeyLength(k);
    } catch (CryptoException e) {
      throw new BraraVikException(e,"PBKDF");
    }

  }

  /**
   * The password used to generate the key.
   *
	 **/
  public byte[] getPassword() {
    return engine.getPassword();
  }
    
  public void setPassword(byte[] password) throws BraraVikException {
    try {
      // Stores a copy, so later changes to the caller's array do not alter the stored password. A
      // null argument is passed on as null.
      engine.setPassword((password != null) ? password.clone() : null);
    } catch (CryptoException e) {
      throw new BraraVikException(e,"PBKDF");
    }
  }

  /**
   * The salt used as initial input to the PBKDF.
   *
	 **/
  public byte[] getSalt() {
    return engine.getSalt();
  }
    
  public void setSalt(byte[] salt) throws BraraVikException {
    try {
      // Stores a copy, so later changes to the caller's array do not alter the stored salt. A null
      // argument is passed on as null.
      engine.setSalt((salt != null) ? salt.clone() : null);
    } catch (CryptoException e) {
      throw new BraraVikException(e,"PBKDF");
    }
  }

  /**
   * If true, indicates that the Password and/or Salt values are hex encoded strings.
   * This property defaults to false.
   *
	 **/
  public boolean isUseHex() {
    return engine.isUseHex();
  }
  public void setUseHex(boolean u) throws BraraVikException {
    try {
      engine.setUseHex(u);
    } catch (CryptoException e) {
      throw new BraraVikException(e,"PBKDF");
    }

  }

  /**
   * The version of the PBKDF specification that should be used in the derivation operation.
   *
   * The supported values are vPBKDF1 (0) and vPBKDF2 (1, the default).
   *
	 **/
  public int getVersion() {
    return engine.getVersion();
  }
  public void setVersion(int v) throws BraraVikException {
    try {
      engine.setVersion(v);
    } catch (CryptoException e) {
      throw new BraraVikException(e,"PBKDF");
    }

  }

  public void setPassword(byte password[], int offset, int length) throws BraraVikException {
    try {
      // Only the length bytes starting at offset are used.
      engine.setPassword(Base64Codec.copyOf(password, offset, length));
    } catch (CryptoException e) {
      throw new BraraVikException(e,"PBKDF");
    }

  }

  public void setPassword(String password) throws BraraVikException {
    try {
      // The text is turned into bytes with the engine's current encoding, so the same string can
      // give different bytes under another encoding.
      engine.setPassword(Base64Codec.getBytes(password, engine.getEncoding()));
    } catch (CryptoException e) {
      throw new BraraVikException(e,"PBKDF");
    }

  }

  public void setSalt(byte salt[], int offset, int length) throws BraraVikException {
    try {
      engine.setSalt(Base64Codec.copyOf(salt, offset, length));
    } catch (CryptoException e) {
      throw new BraraVikException(e,"PBKDF");
    }

  }

  public void setSalt(String salt) throws BraraVikException {
    try {
      // The text is turned into bytes with the engine's current encoding.
      engine.setSalt(Base64Codec.getBytes(salt, engine.getEncoding()));
    } catch (CryptoException e) {
      throw new BraraVikException(e,"PBKDF");
    }

  }

	public String getRuntimeLicense() {
		// A non-empty stored key is returned as is. Otherwise the machine key is looked up and
		// cached, a failed lookup is ignored, and the result is never null.
		if (runtimeLicense != null && runtimeLicense.length() > 0)
			return runtimeLicense;

		try {
			runtimeLicense = LicenseManager.checkMachineKey(21, PBKDF.class, new int[1]);
		}
		catch (Exception e) {}
	
		return runtimeLicense == null ? "" : runtimeLicense;
	}
  
	public void setRuntimeLicense(String newValue) {
		// null and empty values are ignored and keep the current key, while "-" clears it.
		if (newValue != null && newValue.length() > 0)
			this.runtimeLicense = newValue;
		
		if ("-".equals(newValue))
			this.runtimeLicense = null;
	}
	
  /**
   * Sets or retrieves a configuration setting.
   * @param configurationString A configuration string.
   * @return The current value of the configuration setting.
   */
  public String config(String configurationString) throws BraraVikException {
    try {
      // These four names are answered before the license check, so they work without a valid
      // runtime key.
      if ("NodeID".equalsIgnoreCase(configurationString)) {
        return NodeIdProvider.LIC_GETNODEID();
      } else if ("BuildInfo".equalsIgnoreCase(configurationString)) {
        return "24.0.9545";
      } else if ("MajorVersion".equalsIgnoreCase(configurationString)) {
        return "24";
      } else if ("LicenseInfo".equalsIgnoreCase(configurationString)) {
        return LicenseManager.getLicenseInfo(21, PBKDF.class,
            runtimeLicense, "");
      } else if (configurationString != null 
          && configurationString.trim().toLowerCase().startsWith("usefipscompliantapi")
          && configurationString.indexOf('=') > 0) {
        LicenseManager.checkFIPSLicense(runtimeLicense);
      }
      // All other settings require the runtime key check once before they reach the engine.
      if (!licenseChecked) {
        LicenseManager.checkRuntimeKey(21, PBKDF.class, 
            runtimeLicense);
        licenseChecked = true;
      }
      return engine.config(configurationString);
    } catch (CryptoException e) {
      throw new BraraVikException(e,"PBKDF");
    }    
  }

  public void createKey() throws BraraVikException {
    try {
    	if (!licenseChecked) {
        LicenseManager.checkRuntimeKey(21, PBKDF.class, 
            runtimeLicense);
        licenseChecked = true;
      }
      engine.createKey();
    } catch (CryptoException e) {
      throw new BraraVikException(e,"PBKDF");
    }

  }

  public void reset() throws BraraVikException {
    try {
    	if (!licenseChecked) {
        LicenseManager.checkRuntimeKey(21, PBKDF.class, 
            runtimeLicense);
        licenseChecked = true;
      }
      engine.reset();
    } catch (CryptoException e) {
      throw new BraraVikException(e,"PBKDF");
    }

  }

  public void dispose() throws BraraVikException {
    try {
      // Does nothing if no engine exists.
      if (engine != null) engine.dispose();
    } catch (CryptoException e) {
      throw new BraraVikException(e,"PBKDF");
    }

  }



  /**
   * Finalize is overridden to clean up resources.
   */
  protected void finalize() throws Throwable {
    // dispose runs first, and super.finalize still runs if dispose throws.
    try {
      dispose();
    } finally {
      super.finalize();
    }
  }

  /**
   * Exceptions from the handler do not propagate. They are reported to the engine as error -1
   * together with the handler's message.
   */
  public void fireError(int _errorCode, String _message) {
    if (eventListener != null) {
      PBKDFErrorEvent event = new PBKDFErrorEvent(this);
      event.errorCode = _errorCode;
      event.description = _message;

      try {
        eventListener.error(event);
      } catch (Throwable t) {
        CryptoException ce = new CryptoException(t, -1, "An unhandled error occurred in the Error event handler: " + t.getMessage());
        engine.reportError(ce);
      }
    }
  }



  /**
   * Sets the listener for the PBKDF Error event.
	 **/
  public synchronized void addPBKDFEventListener(PBKDFEventListener l)
      throws TooManyListenersException {
    // Only one listener is held, so adding a listener replaces the previous one.
    this.eventListener = l;
  }
  public synchronized void removePBKDFEventListener(PBKDFEventListener l) {
    // Clears the listener whatever argument is passed.
    eventListener = null;
  }

}
