package CylaLor;

import java.security.SecureRandom;

/**
 * A source for randomness.
 */
public class RandomSource
{
  SecureRandom random;

  public RandomSource()
  {
    try
    {
      // Any failure here surfaces as an unchecked RuntimeException, so construction needs no
      // checked handling.
      this.random = RandomSourceProvider.createSecureRandom(null);
    }
    catch (Exception ex)
    {
      throw new RuntimeException("Failed to initialize random number generator.");
    }
  }

  /**
   * Fill the passed in byte array with random data.
   * 
   * @param data  the array which is to be filled.
   */
  public void fillBytes(byte[] data)
  {
    // Overwrites every element of data.
    random.nextBytes(data); 
  }
}
