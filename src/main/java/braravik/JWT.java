/*
 * Exposes a JWTEngine as a serializable JavaBean: the JWT property getters and setters forward to
 * the engine, and their setters turn an engine CryptoException into a BraraVikException. The
 * operation methods (addClaim, addHeaderParam, config, decrypt, encrypt, parse, reset, sign,
 * verify) first run a one-time runtime license check through LicenseManager and then delegate. The
 * engine calls back through the JWTEventSink methods, which pack their arguments into event
 * objects for the single registered JWTEventListener and hand handler failures back to the engine
 * with setEventError. The constructor must create the lock before the engine, then apply default
 * values while the engine's initializing flag is set.
 */
package braravik;

import CylaLor.Certificate2;
import CylaLor.JWTEngine;
import CylaLor.Base64Codec;
import CylaLor.CryptoException;
import CylaLor.JWTEventSink;
import CylaLor.LicenseManager;
import CylaLor.MachineId;

import java.beans.Beans;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Bean wrapper around a JWTEngine. It is also the engine's event sink. Every engine
 * CryptoException is rethrown as BraraVikException tagged "JWT". The three constant groups
 * are separate code spaces for the content-encryption, key-encryption and signing algorithm
 * setters, so the same number means different algorithms in each group, e.g. 0 is
 * ceaA128CBC_HS256, eaRSA1_5 or saHS256. saNone is 99, outside the saHS256..saES256K run.
 */
public class JWT implements JWTEventSink, Serializable {
  private transient String scratch = null;
  public static final int ceaA128CBC_HS256 = 0;
  public static final int ceaA192CBC_HS384 = 1;
  public static final int ceaA256CBC_HS512 = 2;
  public static final int ceaA128GCM = 3;
  public static final int ceaA192GCM = 4;
  public static final int ceaA256GCM = 5;
  public static final int eaRSA1_5 = 0;
  public static final int eaRSA_OAEP = 1;
  public static final int eaRSA_OAEP_256 = 2;
  public static final int eaA128KW = 3;
  public static final int eaA192KW = 4;
  public static final int eaA256KW = 5;
  public static final int eaDir = 6;
  public static final int eaECDH_ES = 7;
  public static final int eaECDH_ES_A128KW = 8;
  public static final int eaECDH_ES_A192KW = 9;
  public static final int eaECDH_ES_A256KW = 10;
  public static final int eaA128GCMKW = 11;
  public static final int eaA192GCMKW = 12;
  public static final int eaA256GCMKW = 13;
  public static final int eaPBES2_HS256_A128KW = 14;
  public static final int eaPBES2_HS384_A192KW = 15;
  public static final int eaPBES2_HS512_A256KW = 16;
  public static final int saHS256 = 0;
  public static final int saHS384 = 1;
  public static final int saHS512 = 2;
  public static final int saRS256 = 3;
  public static final int saRS384 = 4;
  public static final int saRS512 = 5;
  public static final int saES256 = 6;
  public static final int saES384 = 7;
  public static final int saES512 = 8;
  public static final int saPS256 = 9;
  public static final int saPS384 = 10;
  public static final int saPS512 = 11;
  public static final int saES256K = 12;
  public static final int saNone = 99;
  /**
   * Created once in the constructor and never replaced. The accessors use it without a null check,
   * and only dispose guards against it being null.
   */
  private JWTEngine engine = null;
  /**
   * Created before the engine because the engine constructor takes it. An empty array, so it
   * serializes with the bean and the engine and stays their shared monitor.
   */
  private Object lock = null;
  /**
   * Transient, so a deserialized bean has no listener until addJWTEventListener is called again.
   * Every fire method does nothing while this is null.
   */
  private transient JWTEventListener eventListener = null;
  /**
   * The text comes from AboutPropertyEditor, not from the engine.
   */
  public String getAbout() {return AboutPropertyEditor.getAboutText();}
  /**
   * Ignores its argument, but it must exist: JWTBeanInfo names it as the About write method, and
   * the PropertyDescriptor constructor throws when a named method is missing.
   */
  public void setAbout(String value) { }
  /**
   * Same as passing a null runtime license, which leaves getRuntimeLicense to look one up from the
   * machine key when it is first read.
   */
  public JWT() {
    this(null);
  }

  /**
   * The defaults leave every claim, the encoded JWT, the key id and the key password as empty
   * strings and the key as a zero-length array. They also select code 0 in all three algorithm
   * groups.
   */
  public JWT(String runtimeLicense) {
    this.runtimeLicense = runtimeLicense;
    try {
      lock = new Object[0];
      engine = new JWTEngine(this, lock);
      // Stays true while the defaults below are applied. It is cleared after the try block, even
      // when a default setter failed.
      engine.initializing = true;
      // Only when the engine asks for it is the engine told what java.beans reports, and that
      // value can be changed process-wide with Beans.setGuiAvailable.
      if(engine.isGuiCheckEnabled()) {
        engine.setGuiAvailable(Beans.isGuiAvailable()); 
      }
      engine.setProductName("BraraVik");
      engine.setBuildNumber("9545");
      engine.setClaimAudience("");
      engine.setClaimExp("");
      engine.setClaimIssuedAt("");
      engine.setClaimIssuer("");
      engine.setClaimJWTId("");
      engine.setClaimNotBefore("");
      engine.setClaimSubject("");
      // The literal 0 is passed here rather than the constants, so this selects ceaA128CBC_HS256,
      // and the call at the next algorithm setter selects eaRSA1_5.
      engine.setContentEncryptionAlgorithm(0);
      engine.setEncodedJWT("");
      engine.setEncryptionAlgorithm(0);
      engine.setKey(new byte[0]);
      engine.setKeyId("");
      engine.setKeyPassword("");
      engine.setSigningAlgorithm(0);
    } catch (CryptoException cryptoException) {
      if (engine == null)
        throw cryptoException;
    }
    engine.initializing = false;
  }

  /**
   * Wraps the engine's Certificate2 in a new Certificate on each call, so two calls return
   * distinct wrappers. A null engine value stays null.
   */
  public Certificate getCertificate()
  {
    Certificate2 tmpCert = engine.getCertificate();
    return tmpCert != null ? new Certificate(tmpCert) : null;
  }

  /**
   * Hands the engine the Certificate2 inside the wrapper, and passes null through as null.
   */
  public void setCertificate(Certificate newValue)
  throws BraraVikException 
  {
    try {
      engine.setCertificate(newValue != null ? newValue.getInternalCert() : null);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  public String getClaimAudience()
  {
    return engine.getClaimAudience();
  }

  public void setClaimAudience(final String newValue)
  throws BraraVikException 
  {
    try {
      engine.setClaimAudience(newValue);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  public String getClaimExp()
  {
    return engine.getClaimExp();
  }

  /**
   * Claims are set as Strings here, and any parsing or checking of the value is done by the
   * engine.
   */
  public void setClaimExp(String newValue)
  throws BraraVikException 
  {
    try {
      engine.setClaimExp(newValue);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  public String getClaimIssuedAt()
  {
    return engine.getClaimIssuedAt();
  }

  public void setClaimIssuedAt(String newValue)
  throws BraraVikException 
  {
    try {
      engine.setClaimIssuedAt(newValue);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  public String getClaimIssuer()
  {
    return engine.getClaimIssuer();
  }

  public void setClaimIssuer(final String newValue)
  throws BraraVikException 
  {
    try {
      engine.setClaimIssuer(newValue);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  public String getClaimJWTId()
  {
    return engine.getClaimJWTId();
  }

  public void setClaimJWTId(final String newValue)
  throws BraraVikException 
  {
    try {
      engine.setClaimJWTId(newValue);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  public String getClaimNotBefore()
  {
    return engine.getClaimNotBefore();
  }

  public void setClaimNotBefore(final String newValue)
  throws BraraVikException 
  {
    try {
      engine.setClaimNotBefore(newValue);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  /**
   * Builds a new JWTClaimList around the engine's claims on each call. JWTBeanInfo lists it as a
   * hidden, read-only property.
   */
  public JWTClaimList getClaims()
  {
    return new JWTClaimList(engine.getClaims(), false);
  }

  public String getClaimSubject()
  {
    return engine.getClaimSubject();
  }

  public void setClaimSubject(final String newValue)
  throws BraraVikException 
  {
    try {
      engine.setClaimSubject(newValue);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  public int getContentEncryptionAlgorithm()
  {
    return engine.getContentEncryptionAlgorithm();
  }

  public void setContentEncryptionAlgorithm(int newValue)
  throws BraraVikException 
  {
    try {
      engine.setContentEncryptionAlgorithm(newValue);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  public String getEncodedJWT()
  {
    return engine.getEncodedJWT();
  }

  public void setEncodedJWT(final String newValue)
  throws BraraVikException 
  {
    try {
      engine.setEncodedJWT(newValue);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  public int getEncryptionAlgorithm()
  {
    return engine.getEncryptionAlgorithm();
  }

  public void setEncryptionAlgorithm(int newValue)
  throws BraraVikException 
  {
    try {
      engine.setEncryptionAlgorithm(newValue);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  /**
   * Like getClaims, this builds a new wrapper list on each call over what the engine returns.
   */
  public HeaderParamList getHeaderParams()
  {
    return new HeaderParamList(engine.getHeaderParams(), false);
  }

  /**
   * Returns what the engine gives, with no copy made in this method.
   */
  public byte[] getKey()
  {
    return engine.getKey();
  }

  public void setKey(byte[] newValue)
  throws BraraVikException 
  {
    try {
      // The caller's array is cloned, so changing it after this call does not change what is
      // handed to the engine.
      engine.setKey(newValue != null ? newValue.clone() : null);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  public String getKeyId()
  {
    return engine.getKeyId();
  }

  public void setKeyId(String newValue)
  throws BraraVikException 
  {
    try {
      engine.setKeyId(newValue);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  public String getKeyPassword()
  {
    return engine.getKeyPassword();
  }

  public void setKeyPassword(String newValue)
  throws BraraVikException 
  {
    try {
      engine.setKeyPassword(newValue);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  /**
   * Same null-preserving wrapping as getCertificate, for the recipient certificate.
   */
  public Certificate getRecipientCert()
  {
    Certificate2 tmpCert = engine.getRecipientCert();
    return tmpCert != null ? new Certificate(tmpCert) : null;
  }

  public void setRecipientCert(Certificate newValue)
  throws BraraVikException 
  {
    try {
      engine.setRecipientCert(newValue != null ? newValue.getInternalCert() : null);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  /**
   * Same null-preserving wrapping as getCertificate, for the signer certificate.
   */
  public Certificate getSignerCert()
  {
    Certificate2 tmpCert = engine.getSignerCert();
    return tmpCert != null ? new Certificate(tmpCert) : null;
  }

  public void setSignerCert(Certificate newValue)
  throws BraraVikException 
  {
    try {
      engine.setSignerCert(newValue != null ? newValue.getInternalCert() : null);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  public int getSigningAlgorithm()
  {
    return engine.getSigningAlgorithm();
  }

  public void setSigningAlgorithm(int newValue)
  throws BraraVikException 
  {
    try {
      engine.setSigningAlgorithm(newValue);
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  /**
   * Takes the key from part of the caller's array via Base64Codec.slice. Unlike setKey(byte[]), no
   * clone is made in this method.
   */
  public void setKey(final byte[] bytes, final int size, final int offset)
      throws BraraVikException {
    try {
      engine.setKey(Base64Codec.slice(bytes, size, offset)); 
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  } 
  /**
   * Decodes with the engine's current encoding setting, so the same string can give different
   * bytes after that setting changes.
   */
  public void setKey(final String base64String) throws BraraVikException {
    try {
      engine.setKey(Base64Codec.toBytes(base64String, engine.getEncoding())); 
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  } 
  /**
   * setRuntimeLicense never stores an empty string, but the constructor stores whatever it is
   * given, so this can be empty as well as null. Both count as no license.
   */
  private String runtimeLicense = null;
  /**
   * Set only after checkRuntimeKey returns, so a check that throws runs again on the next
   * operation call. Once true it is never cleared, not even by setRuntimeLicense. It is not
   * transient, so it is serialized with the bean.
   */
  private boolean runtimeChecked = false;
  /**
   * When no license is held, this asks LicenseManager for one from the machine key and caches the
   * result in runtimeLicense. Any exception is swallowed, and a null result is returned as "", so
   * callers never get null.
   */
  public String getRuntimeLicense() {
    if (runtimeLicense == null || runtimeLicense.length() <= 0) {
      try {
        // Out parameter that checkMachineKey requires. Its value is not read afterwards.
        int[] ints = new int[1]; 
        runtimeLicense = LicenseManager.checkMachineKey(16, JWT.class, ints); 
      } catch (Exception ex) { }
    }

    return (runtimeLicense == null ? "" : runtimeLicense);
  }

  /**
   * Null or "" leave the current value unchanged. "-" has length 1, so it is stored first and then
   * cleared to null by the second test, which makes the next getRuntimeLicense call look up the
   * machine key again.
   */
  public void setRuntimeLicense(String runtimeLicense) {
    if (runtimeLicense != null && runtimeLicense.length() > 0) {
      this.runtimeLicense = runtimeLicense;
    }
    if ("-".equals(runtimeLicense)) {
      this.runtimeLicense = null;
    }
  }

  /**
   * Runs the one-time runtime license check first, as every operation method below does, then
   * passes all three arguments unchanged to the engine.
   */
  public void addClaim(final String name, final String value, final int algorithm)
      throws BraraVikException {
    try {
      if (!runtimeChecked) { LicenseManager.checkRuntimeKey(16, JWT.class, runtimeLicense); runtimeChecked = true; }
      engine.addClaim(name, value, algorithm); 
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  } 
  public void addHeaderParam(final String name, final String value, final int algorithm)
      throws BraraVikException {
    try {
      if (!runtimeChecked) { LicenseManager.checkRuntimeKey(16, JWT.class, runtimeLicense); runtimeChecked = true; }
      engine.addHeaderParam(name, value, algorithm); 
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  } 
  /**
   * Four keys, matched case-insensitively, are answered here without reaching the engine or the
   * runtime check: NodeID, BuildInfo, MajorVersion and LicenseInfo. A null argument matches none
   * of them, fails the FIPS test on its null guard, and goes to engine.config after the license
   * check.
   */
  public String config(final String configurationString)
      throws BraraVikException {
    try  { 
        if ("NodeID".equalsIgnoreCase(configurationString)) { return MachineId.LIC_GETNODEID(); }
        if ("BuildInfo".equalsIgnoreCase(configurationString)) { return "24.0.9545"; }
        if ("MajorVersion".equalsIgnoreCase(configurationString)) { return "24"; }
        if ("LicenseInfo".equalsIgnoreCase(configurationString)) { return LicenseManager.getLicenseInfo(16, JWT.class, runtimeLicense, ""); }         if (configurationString != null &&
            configurationString  .trim().toLowerCase().startsWith("usefipscompliantapi") &&
            configurationString.indexOf('=') > 0) {
          // Reached only for a setting with '=' after the first character. For example,
          // "UseFIPSCompliantAPI=true", once trimmed and lowercased, starts with
          // usefipscompliantapi, while a bare "UseFIPSCompliantAPI" query skips this check. It
          // runs before the runtime key check.
          LicenseManager.checkFIPSLicense(runtimeLicense);
        }
        // Everything not answered above, the FIPS setting included, is passed to the engine once
        // the runtime license check has passed.
        if (!runtimeChecked) { LicenseManager.checkRuntimeKey(16, JWT.class, runtimeLicense); runtimeChecked = true; }       return engine.config(configurationString); 
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  } 
  public void decrypt()
      throws BraraVikException {
    try  { 
        if (!runtimeChecked) { LicenseManager.checkRuntimeKey(16, JWT.class, runtimeLicense); runtimeChecked = true; }           engine.decrypt(); 
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  } 
  public void encrypt()
      throws BraraVikException {
    try  { 
        if (!runtimeChecked) { LicenseManager.checkRuntimeKey(16, JWT.class, runtimeLicense); runtimeChecked = true; }           engine.encrypt(); 
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  } 
  public void parse()
      throws BraraVikException {
    try  { 
        if (!runtimeChecked) { LicenseManager.checkRuntimeKey(16, JWT.class, runtimeLicense); runtimeChecked = true; }           engine.parse(); 
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  } 
  /**
   * Gated by the runtime license check like the other operations, unlike dispose, which is not.
   */
  public void reset()
      throws BraraVikException {
    try  { 
        if (!runtimeChecked) { LicenseManager.checkRuntimeKey(16, JWT.class, runtimeLicense); runtimeChecked = true; }           engine.reset(); 
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  } 
  public void sign()
      throws BraraVikException {
    try  { 
        if (!runtimeChecked) { LicenseManager.checkRuntimeKey(16, JWT.class, runtimeLicense); runtimeChecked = true; }           engine.sign(); 
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  } 
  public void verify()
      throws BraraVikException {
    try  { 
        if (!runtimeChecked) { LicenseManager.checkRuntimeKey(16, JWT.class, runtimeLicense); runtimeChecked = true; }           engine.verify(); 
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  } 
  /**
   * Not license-checked. The null guard matters because finalize can run on an instance whose
   * constructor threw before the engine was assigned.
   */
  public void dispose() throws BraraVikException {
    try {
      if (engine != null) {
        engine.dispose();
      }
    } catch (CryptoException cryptoException) {
      throw new BraraVikException(cryptoException, "JWT");
    }
  }

  @Override
  protected void finalize() throws java.lang.Throwable {
    try {
      dispose();
    } finally {
      super.finalize();
    }
  }
  /**
   * The engine calls this as its event sink. A handler's Throwable is wrapped in a CryptoException
   * with code -1, reported through the listener's error handler, and then stored on the engine
   * with setEventError. If the error handler itself throws, that exception leaves this method and
   * setEventError is skipped.
   */
  @Override
  public void fireClaimInfo(final String name, final String value,
      final int dataType) {
    if (eventListener != null) {
      JWTClaimInfoEvent e = new JWTClaimInfoEvent(this);
      e.name = name;
      e.value = value;
      e.dataType = dataType;
      try {
        eventListener.claimInfo(e);
      } catch (Throwable t) {
        CryptoException iex = new CryptoException(t, -1, "An unhandled error occurred in the ClaimInfo event handler: " + t.getMessage());
        JWTErrorEvent errEvent = new JWTErrorEvent(this);
        errEvent.errorCode = iex.getCode();
        errEvent.description = iex.getMessage();
        eventListener.error(errEvent);

        engine.setEventError(iex);
      }
    }
  }
  /**
   * When the error handler throws, it is not called again with its own failure. The wrapped
   * Throwable goes straight to engine.setEventError.
   */
  @Override
  public void fireError(final int errorCode, final String description) {
    if (eventListener != null) {
      JWTErrorEvent e = new JWTErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
        eventListener.error(e);
      } catch (Throwable t) {
        CryptoException iex = new CryptoException(t, -1, "An unhandled error occurred in the Error event handler: " + t.getMessage());
        engine.setEventError(iex);
      }
    }
  }
  /**
   * Handles failures the same way as fireClaimInfo, with this bean as the event source.
   */
  @Override
  public void fireHeaderParam(final String name, final String value,
      final int dataType) {
    if (eventListener != null) {
      JWTHeaderParamEvent e = new JWTHeaderParamEvent(this);
      e.name = name;
      e.value = value;
      e.dataType = dataType;
      try {
        eventListener.headerParam(e);
      } catch (Throwable t) {
        CryptoException iex = new CryptoException(t, -1, "An unhandled error occurred in the HeaderParam event handler: " + t.getMessage());
        JWTErrorEvent errEvent = new JWTErrorEvent(this);
        errEvent.errorCode = iex.getCode();
        errEvent.description = iex.getMessage();
        eventListener.error(errEvent);

        engine.setEventError(iex);
      }
    }
  }
  /**
   * Copies the key id and algorithm name into the event, and handles failures as fireClaimInfo
   * does.
   */
  @Override
  public void fireRecipientInfo(final String keyId, final String algorithm
      ) {
    if (eventListener != null) {
      JWTRecipientInfoEvent e = new JWTRecipientInfoEvent(this);
      e.keyId = keyId;
      e.algorithm = algorithm;
      try {
        eventListener.recipientInfo(e);
      } catch (Throwable t) {
        CryptoException iex = new CryptoException(t, -1, "An unhandled error occurred in the RecipientInfo event handler: " + t.getMessage());
        JWTErrorEvent errEvent = new JWTErrorEvent(this);
        errEvent.errorCode = iex.getCode();
        errEvent.description = iex.getMessage();
        eventListener.error(errEvent);

        engine.setEventError(iex);
      }
    }
  }
  /**
   * Same shape as fireRecipientInfo, but routed to the listener's signerInfo handler.
   */
  @Override
  public void fireSignerInfo(final String keyId, final String algorithm) {
    if (eventListener != null) {
      JWTSignerInfoEvent e = new JWTSignerInfoEvent(this);
      e.keyId = keyId;
      e.algorithm = algorithm;
      try {
        eventListener.signerInfo(e);
      } catch (Throwable t) {
        CryptoException iex = new CryptoException(t, -1, "An unhandled error occurred in the SignerInfo event handler: " + t.getMessage());
        JWTErrorEvent errEvent = new JWTErrorEvent(this);
        errEvent.errorCode = iex.getCode();
        errEvent.description = iex.getMessage();
        eventListener.error(errEvent);

        engine.setEventError(iex);
      }
    }
  }
  /**
   * Holds a single listener. A second call replaces the first instead of throwing
   * TooManyListenersException, and passing null unregisters it.
   */
  public synchronized void addJWTEventListener(JWTEventListener eventListener)
      throws TooManyListenersException {
    this.eventListener = eventListener;
  }
  public synchronized void removeJWTEventListener(
      JWTEventListener eventListener) {
    this.eventListener = null;
  }

}
