/*
 * Describes the JWT bean's properties to java.beans introspection: each property name is tied by
 * reflection to its getter and setter, given a short description, and in some cases hidden or
 * given a custom editor class. Builder tools and the Introspector call getPropertyDescriptors. It
 * returns the full array, or null when any method lookup fails so that automatic analysis is used
 * instead.
 */
package braravik;

import java.beans.IntrospectionException;
import java.beans.SimpleBeanInfo;

public class JWTBeanInfo extends SimpleBeanInfo {
  /**
   * Package-private, and the reflection target for every descriptor below. Each method lookup
   * searches this class.
   */
  Class beanClass = JWT.class;

  /**
   * No icon of any kind is supplied, which matches what SimpleBeanInfo's own getIcon returns.
   */
  public java.awt.Image getIcon(int iconKind)
  {
    return null;
  }

  public java.beans.PropertyDescriptor[] getPropertyDescriptors()
  {
    try
    {
       // Each PropertyDescriptor constructor looks up the named methods by reflection and throws
       // IntrospectionException if one is missing or has the wrong signature. This is why JWT
       // keeps a no-op setAbout.
       java.beans.PropertyDescriptor _about = new java.beans.PropertyDescriptor("About", beanClass, "getAbout", "setAbout");
       _about.setPropertyEditorClass(JWTAboutPropertyEditor.class);
       java.beans.PropertyDescriptor _runtimeLicense = new java.beans.PropertyDescriptor("RuntimeLicense", beanClass, "getRuntimeLicense", "setRuntimeLicense");
       // RuntimeLicense gets its own editor class, like About, rather than the default editor for
       // a String.
       _runtimeLicense.setPropertyEditorClass(JWTRuntimeLicensePropertyEditor.class);
        java.beans.PropertyDescriptor _certificate = new java.beans.PropertyDescriptor("certificate", beanClass, "getCertificate", "setCertificate");
        _certificate.setShortDescription("The certificate used for signing or decrypting.");
        java.beans.PropertyDescriptor _claimAudience = new java.beans.PropertyDescriptor("claimAudience", beanClass, "getClaimAudience", "setClaimAudience");
        _claimAudience.setShortDescription("The audience claim.");
        java.beans.PropertyDescriptor _claimExp = new java.beans.PropertyDescriptor("claimExp", beanClass, "getClaimExp", "setClaimExp");
        _claimExp.setShortDescription("The expiration time claim.");
        java.beans.PropertyDescriptor _claimIssuedAt = new java.beans.PropertyDescriptor("claimIssuedAt", beanClass, "getClaimIssuedAt", "setClaimIssuedAt");
        _claimIssuedAt.setShortDescription("The claim indicating the time at which the JWT was issued.");
        java.beans.PropertyDescriptor _claimIssuer = new java.beans.PropertyDescriptor("claimIssuer", beanClass, "getClaimIssuer", "setClaimIssuer");
        _claimIssuer.setShortDescription("The issuer of the JWT.");
        java.beans.PropertyDescriptor _claimJWTId = new java.beans.PropertyDescriptor("claimJWTId", beanClass, "getClaimJWTId", "setClaimJWTId");
        _claimJWTId.setShortDescription("The unique identifier for the JWT.");
        java.beans.PropertyDescriptor _claimNotBefore = new java.beans.PropertyDescriptor("claimNotBefore", beanClass, "getClaimNotBefore", "setClaimNotBefore");
        _claimNotBefore.setShortDescription("The claim identifying the time before which the JWT is invalid.");
        // A null write-method name makes claims read-only. Hiding it keeps builder tools from
        // listing the wrapper object.
        java.beans.PropertyDescriptor _claims = new java.beans.PropertyDescriptor("claims", beanClass, "getClaims", null);
        _claims.setShortDescription("The claims in the JWT.");
        _claims.setHidden(true);
        java.beans.PropertyDescriptor _claimSubject = new java.beans.PropertyDescriptor("claimSubject", beanClass, "getClaimSubject", "setClaimSubject");
        _claimSubject.setShortDescription("The subject identifies the principal of the JWT.");
        java.beans.PropertyDescriptor _contentEncryptionAlgorithm = new java.beans.PropertyDescriptor("contentEncryptionAlgorithm", beanClass, "getContentEncryptionAlgorithm", "setContentEncryptionAlgorithm");
        _contentEncryptionAlgorithm.setShortDescription("The algorithm used to encrypt the content.");
        // Each of the three int algorithm properties gets its own editor class, because the same
        // number names different algorithms in each group.
        _contentEncryptionAlgorithm.setPropertyEditorClass(JWTContentEncryptionAlgorithmPropertyEditor.class);
        java.beans.PropertyDescriptor _encodedJWT = new java.beans.PropertyDescriptor("encodedJWT", beanClass, "getEncodedJWT", "setEncodedJWT");
        _encodedJWT.setShortDescription("The encoded JWT.");
        java.beans.PropertyDescriptor _encryptionAlgorithm = new java.beans.PropertyDescriptor("encryptionAlgorithm", beanClass, "getEncryptionAlgorithm", "setEncryptionAlgorithm");
        _encryptionAlgorithm.setShortDescription("The key encryption algorithm.");
        _encryptionAlgorithm.setPropertyEditorClass(JWTEncryptionAlgorithmPropertyEditor.class);
        java.beans.PropertyDescriptor _headerParams = new java.beans.PropertyDescriptor("headerParams", beanClass, "getHeaderParams", null);
        _headerParams.setShortDescription("The JOSE header parameters.");
        _headerParams.setHidden(true);
        // The write method is matched by name and by the getter's byte[] type, so this binds
        // setKey(byte[]) and not the String or three-argument overloads.
        java.beans.PropertyDescriptor _key = new java.beans.PropertyDescriptor("key", beanClass, "getKey", "setKey");
        _key.setShortDescription("The key used for HMAC and AES.");
        _key.setHidden(true);
        java.beans.PropertyDescriptor _keyId = new java.beans.PropertyDescriptor("keyId", beanClass, "getKeyId", "setKeyId");
        _keyId.setShortDescription("The Id of the key used to sign or encrypt the message.");
        java.beans.PropertyDescriptor _keyPassword = new java.beans.PropertyDescriptor("keyPassword", beanClass, "getKeyPassword", "setKeyPassword");
        _keyPassword.setShortDescription("The key password used in the PBES algorithm.");
        java.beans.PropertyDescriptor _recipientCert = new java.beans.PropertyDescriptor("recipientCert", beanClass, "getRecipientCert", "setRecipientCert");
        _recipientCert.setShortDescription("The certificate used for encryption.");
        java.beans.PropertyDescriptor _signerCert = new java.beans.PropertyDescriptor("signerCert", beanClass, "getSignerCert", "setSignerCert");
        _signerCert.setShortDescription("The certificate used for signature verification.");
        java.beans.PropertyDescriptor _signingAlgorithm = new java.beans.PropertyDescriptor("signingAlgorithm", beanClass, "getSigningAlgorithm", "setSigningAlgorithm");
        _signingAlgorithm.setShortDescription("The algorithm used when signing.");
        _signingAlgorithm.setPropertyEditorClass(JWTSigningAlgorithmPropertyEditor.class);

        // Only descriptors placed in this array are reported, and About and RuntimeLicense come
        // last.
        java.beans.PropertyDescriptor[] pds = new java.beans.PropertyDescriptor[] {
          _certificate,
          _claimAudience,
          _claimExp,
          _claimIssuedAt,
          _claimIssuer,
          _claimJWTId,
          _claimNotBefore,
          _claims,
          _claimSubject,
          _contentEncryptionAlgorithm,
          _encodedJWT,
          _encryptionAlgorithm,
          _headerParams,
          _key,
          _keyId,
          _keyPassword,
          _recipientCert,
          _signerCert,
          _signingAlgorithm,
          _about,
          _runtimeLicense,
        };

        return pds;

      }
      catch (IntrospectionException exc)
      {
        // On failure the stack trace is printed and null is returned, which tells the Introspector
        // to fall back to reflection-based analysis of JWT.
        exc.printStackTrace();
        return null;
      }
    }
}
