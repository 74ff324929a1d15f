/*
 * Builds a ready-to-use cipher from an algorithm name. It picks the algorithm object, applies
 * optional key=value tuning parameters, loads the key and IV, applies the size settings, and then
 * creates either the encrypting or the decrypting transform. Order matters here. Variant, round
 * and block-size parameters reach the algorithm before its key is set. The XTS tweak and data-unit
 * settings can only go to the transform, so they are held in locals until the transform exists. An
 * unknown name throws CipherException before any parameter or key is touched.
 */
package CylaLor;

public class CipherInitializer extends CipherContext
{
  @Override
  public void init(String algorithm, byte[] key, byte[] iv, boolean encrypting,
                   int macSize, int nonceSize, String keyParams) throws CipherException
  {
    // Create the symmetric algorithm.
    String name = algorithm.toLowerCase();

    // Names are matched after lowercasing, so "AES" and "aes" select the same class. Several
    // branches accept two aliases; for example "arcfour" creates the same Rc4 as "rc4".
    if (name.equals("aes"))
      cipherAlgorithm = new Aes();
    else if (name.equals("3des") || name.equals("tripledes"))
      cipherAlgorithm = new TripleDes();
    else if (name.equals("des"))
      cipherAlgorithm = new Des();
    else if (name.equals("rc2"))
      cipherAlgorithm = new Rc2();
    else if (name.equals("cast5") || name.equals("cast128"))
      cipherAlgorithm = new Cast5();
    else if (name.equals("blowfish"))
      cipherAlgorithm = new Blowfish();
    else if (name.equals("twofish"))
      cipherAlgorithm = new Twofish();
    else if (name.equals("idea"))
      cipherAlgorithm = new Idea();
    else if (name.equals("rc4") || name.equals("arcfour"))
      cipherAlgorithm = new Rc4();
    else if (name.equals("tea"))
      cipherAlgorithm = new Tea();
    else if (name.equals("xtea") || name.equals("blocktea"))
      cipherAlgorithm = new Xtea();
    else if (name.equals("xxtea") || name.equals("correctedblocktea"))
      cipherAlgorithm = new Xxtea();
    else if (name.equals("rijndael"))
      cipherAlgorithm = new Rijndael();
    else if (name.equals("aes-gcm"))
      cipherAlgorithm = new AesGcm();
    else if (name.equals("aes-ccm"))
      cipherAlgorithm = new AesCcm();
    else if (name.equals("aes-ocb"))
      cipherAlgorithm = new AesOcb();
    else if (name.equals("chacha20"))
      cipherAlgorithm = new ChaCha20();
    else if (name.equals("chacha20-poly1305"))
      cipherAlgorithm = new ChaCha20Poly1305();
    else if (name.equals("salsa20"))
      cipherAlgorithm = new Salsa20Cipher();
    else
      throw new CipherException("Could not create symmetric algorithm: \"" + algorithm + "\" not supported.");

    // Set any other parameters.
    long initialTweak;
    int unitLength, feedbackSize;
    // Zero stands for "not given" for all three values. The later guards apply a value only when
    // it is greater than zero, so an explicit 0 or a negative setting leaves the default of the
    // algorithm or transform in place.
    initialTweak = 0;
    unitLength = 0;
    feedbackSize = 0;

    if (keyParams.length() > 0)
    {
      // keyParams is a comma-separated list such as "ChaChaInitialCounter=1,BlockSize=16". An
      // empty string skips all parsing.
      String[] symmetricParams = Base64Codec.split(keyParams, ",");
      for (int i = 0; i < symmetricParams.length; i++)
      {
        String[] kvPair = Base64Codec.split(symmetricParams[i], "=");
        // Entries that do not split into exactly two parts on "=" are skipped without error. Names
        // that match none of the branches below are also ignored.
        if (kvPair.length == 2)
        {
          ConfigString paramName = new ConfigString(), value = new ConfigString();
          paramName.set(kvPair[0]);
          value.set(kvPair[1]);

          if (paramName.matches("AESXTSInitialTweak"))
            initialTweak = value.toLong();
          else if (paramName.matches("AESXTSDataUnitLength"))
            unitLength = value.toInt();
          else if (paramName.matches("ChaChaInitialCounter"))
          {
            // Algorithm-specific settings are applied only when the created object has the
            // matching type. For example, "SalsaRounds=12" together with "aes" is silently
            // ignored.
            if (cipherAlgorithm instanceof ChaCha20)
              ((ChaCha20)cipherAlgorithm).setInitialCounter(value.toLong());
            else if (cipherAlgorithm instanceof ChaCha20Poly1305)
              ((ChaCha20Poly1305)cipherAlgorithm).setInitialCounter(value.toLong());
          }
          else if (paramName.matches("ChaCha20Algorithm"))
          {
            if (cipherAlgorithm instanceof ChaCha20)
              ((ChaCha20)cipherAlgorithm).setVariant(value.toInt());
            else if (cipherAlgorithm instanceof ChaCha20Poly1305)
              ((ChaCha20Poly1305)cipherAlgorithm).setVariant(value.toInt());
          }
          else if (paramName.matches("Salsa20Algorithm"))
          {
            if (cipherAlgorithm instanceof Salsa20Cipher)
              ((Salsa20Cipher)cipherAlgorithm).setVariant(value.toInt());
          }
          else if (paramName.matches("SalsaRounds"))
          {
            if (cipherAlgorithm instanceof Salsa20Cipher)
              ((Salsa20Cipher)cipherAlgorithm).setRounds(value.toInt());
          }
          else if (paramName.matches("TeaRounds"))
          {
            if (cipherAlgorithm instanceof Tea)
              ((Tea)cipherAlgorithm).setRounds(value.toInt());
            else if (cipherAlgorithm instanceof Xtea)
              ((Xtea)cipherAlgorithm).setRounds(value.toInt());
          }
          else if (paramName.matches("XTEAAlgorithm"))
          {
            if (cipherAlgorithm instanceof Xtea)
              ((Xtea)cipherAlgorithm).setVariant(value.toInt());
          }
          else if (paramName.matches("BlockSize"))
            cipherAlgorithm.setBlockSize(value.toInt());
          else if (paramName.matches("FeedbackSize"))
            feedbackSize = value.toInt();
        }
      }
    }

    // Set the primary key.
    cipherAlgorithm.setKey(key);

    // Set the primary init. vector (IV).
    if (iv.length > 0)
      cipherAlgorithm.setIV(iv);

    // Feedback, MAC and nonce sizes are applied after the key and IV, and each one only when it is
    // positive.
    if (feedbackSize > 0)
      cipherAlgorithm.setFeedbackSize(feedbackSize);

    if (macSize > 0)
      cipherAlgorithm.setMacSize(macSize);

    if (nonceSize > 0)
      cipherAlgorithm.setNonceSize(nonceSize);

    // Create the encryptor/decryptor.
    forEncryption = encrypting;
    // The direction is stored first and then decides which transform the algorithm creates.
    if (forEncryption)
      cipherTransform = cipherAlgorithm.createEncryptor();
    else
      cipherTransform = cipherAlgorithm.createDecryptor();

    // The tweak and unit length parsed earlier take effect only when the algorithm produced an
    // XtsTransform. For any other transform they are dropped.
    if (cipherTransform instanceof XtsTransform)
    {
      if (initialTweak > 0)
        ((XtsTransform)cipherTransform).setInitialTweak(initialTweak);

      if (unitLength > 0)
        ((XtsTransform)cipherTransform).setDataUnitLength(unitLength);
    }
  }
}
