/*
 * Forwards cipher operations to a CipherProcessor and keeps the settings it was last initialized
 * with. initialize replaces the processor with a new one, so state from earlier encrypt or decrypt
 * calls does not carry over. Before initialize, both fields start as default instances, so
 * buildParameters and reset already work on them.
 */
package CylaLor;

/// <summary>
/// Cipher wrapper around a CipherProcessor.
/// </summary>
public class SymmetricCipherWrapper implements CipherWrapper
{
  CipherProcessor _cipher = new CipherProcessor();
  CipherSettings _params = new CipherSettings();

  @Override
  public void initialize(CipherSettings param) throws CipherException
  {
    this._cipher = new CipherProcessor();
    this._cipher.setSettings(param);
    this._params = param;
  }

  @Override
  public CipherSettings getParameters()
  {
    return this._params;
  }

  public CipherSettings buildParameters(int type) throws CipherException
  {
    this._cipher.setType(type);
    return this._cipher.exportSettings(true, false);
  }

  @Override
  public void reset()
  {
    this._cipher.reset();
  }

  @Override
  public byte[] encryptData(byte[] data, boolean last, byte[] aad, String padding, String useNonce) throws CipherException
  {
     return this._cipher.encrypt(data, last, aad, padding, useNonce);
  }

  @Override
  public byte[] decryptData(byte[] data, boolean last, byte[] aad, String macTag, String useNonce) throws CipherException
  {
    return this._cipher.decrypt(data, last, aad, macTag, useNonce);
  }

  @Override
  public byte[] processBlock(byte[] data, String mode, boolean init, String padding, int padBytes, boolean forEncryption) throws CipherException
  {
    // decryptBlock takes no mode argument, so mode is ignored when forEncryption is false.
    if (forEncryption)
      return this._cipher.encryptBlock(data, mode, init, padding, padBytes);
    else
      return this._cipher.decryptBlock(data, init, padding, padBytes);
  }

  @Override
  public boolean verifyTag(byte[] MACTag, byte[] aad, String useNonce, boolean init, String padding, int padBytes, boolean forEncryption) throws CipherException
  {
    // The processor takes the arguments in a different order: the tag moves from first position to
    // third.
    return this._cipher.verifyTag(aad, useNonce, MACTag, init, padding, padBytes, forEncryption);
  }
}
