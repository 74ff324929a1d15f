package com.yworks.yguard.obf;

/**
 * Class is used to read the yGuard version and jar comment.
 */
public class Version
{
  /**
   * yGuard release version string.
   */
  private static final String REL_VERSION = "5.0.0";

  /**
   * yGuard release jar comment.
   */
  private static final String YGUARD_REL_JAR_COMMENT = null;

  /**
   * Returns the current yGuard release version string.
   * @return String that contains the current yGuard release version.
   */
  public static String getVersion()
  {
    return REL_VERSION;
  }


  /**
   * Returns the yGuard jar comment.
   * @return null if no jar comment is found.
   */
  public static String getJarComment()
  {
    // Always null here, so callers must treat a missing jar comment as the normal case.
    return YGUARD_REL_JAR_COMMENT;
  }

}
