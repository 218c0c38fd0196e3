package GalroLor.AdvancedChecks;

import lombok.Generated;

/**
 * Check 8: Bot keyword substring match (&ge;3-char names).
 *
 * <p>Keyword → score mapping:
 * <ul>
 *   <li>"bot" → 25</li>
 *   <li>"macro" → 20</li>
 *   <li>"afk" → 8</li>
 *   <li>"auto" → 5</li>
 * </ul>
 */
public final class Check8 {

  private static final String[] KEYWORDS = {"bot", "macro", "afk", "auto"};
  private static final int[] SCORES     = { 25,    20,      8,     5  };

  @Generated
  private Check8() {
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated");
  }

  /**
   * @param name player's name
   * @return grade from {25, 20, 8, 5, 0} depending on keyword found
   */
  public static int scoreBotKeyword(String name) {
    if(name == null) {
      return 0;
    }
    final int len = name.length();
    if(len < 3) {
      return 0;
    }
    for(int k = 0; k < KEYWORDS.length; k++) {
      if(containsIgnoreCase(name, KEYWORDS[k])) {
        return SCORES[k];
      }
    }
    return 0;
  }

  private static boolean containsIgnoreCase(String target, String keyword) {
    final int tLen = target.length();
    final int kLen = keyword.length();
    if(kLen > tLen) {
      return false;
    }
    for(int i = 0; i <= tLen - kLen; i++) {
      boolean match = true;
      for(int j = 0; j < kLen; j++) {
        char tChar = target.charAt(i + j);
        char kChar = keyword.charAt(j);
        if(tChar >= 'A' && tChar <= 'Z') {
          tChar = (char)(tChar + 32);
        }
        if(tChar != kChar) {
          match = false;
          break;
        }
      }
      if(match) {
        return true;
      }
    }
    return false;
  }
}
