/*
 * Backs the About editor's license validation with a LicenseManager machine-key check, ignoring
 * any exception it throws.
 */
package braravik;

import CylaLor.LicenseManager;

public class JWTAboutPropertyEditor extends AboutPropertyEditor {
  @Override
  protected void validateLicense(final int[] isEval, final String[] msg) {
    try {
      LicenseManager.checkMachineKey(16, JWT.class, isEval, msg, false); 
    } catch (final Exception ex) { } 
  } 

}
