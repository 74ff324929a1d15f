package CylaLor;

import java.util.regex.Pattern;

/**
 * Represents a compiled regular expression, which can act as a factory for {@link RegexMatch}
 * objects.
 */
class RegexPattern
{
  private int _flags = 0;
  private Pattern _pattern = null;

  /**
   * Constructs a compiled regular expression using default options.
   * 
   * @param pattern  the regular expression to compile.
   */
  public RegexPattern(String pattern)
  {
    this(pattern, 0);
  }

  /**
   * Constructs a compiled regular expression using the specified <code>options</code>.
   * 
   * @param pattern  the regular expression to compile.
   * @param options  option bits: 1 = dot matches all, 2 = multiline, 4 = ignore case.
   */
  public RegexPattern(String pattern, int options)
  {
    this._flags = 0;
    
    // Dot-matches-all and multiline are exclusive here. If bit 1 is set, bit 2 is ignored: options
    // 3 yields DOTALL only.
    if ((options & 1) == 1)
      this._flags |= Pattern.DOTALL;
    else
    if ((options & 2) == 2)
      this._flags |= Pattern.MULTILINE;
    
    if ((options & 4) == 4)
      this._flags |= Pattern.CASE_INSENSITIVE;
    
    // Pattern.compile throws PatternSyntaxException for an invalid pattern.
    this._pattern = Pattern.compile(pattern, this._flags);
  }

  /**
   * Creates a matching machine that will match the specified <code>input</code> sequence
   * against the pattern that has been compiled into this object.
   */
  public RegexMatch matcher(String input)
  {
    return new RegexMatch(input, _pattern.matcher(input));
  }
}
