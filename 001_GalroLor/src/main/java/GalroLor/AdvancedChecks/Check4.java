package GalroLor.AdvancedChecks;

import lombok.Generated;

/**
 * Check 4: Word repeat/truncated pattern. Fires when a name starting with an
 * uppercase letter ends in an all-lowercase tail that repeats the start of
 * the name (case-insensitive).
 */
public final class Check4 {

  @Generated
  private Check4() {
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated");
  }

  /**
   * @param name player's name
   * @return 25 if first-word-repeat pattern matches, else 0
   */
  public static int scoreWordRepeatTruncatedPattern(String name) {
    if(name == null) {
      return 0;
    }
    final int len = name.length();
    if(len < 8) {
      return 0;
    }
    final char first = name.charAt(0);
    if(first < 'A' || first > 'Z') {
      return 0;
    }
    final int maxLead = Math.min(12, len - 5);
    for(int leadLen = 3; leadLen <= maxLead; leadLen++) {
      for(int j = leadLen + 2; j <= len - 3; j++) {
        final int suffixLen = len - j;
        if(isSuffixMatch(name, j, suffixLen)) {
          return 25;
        }
      }
    }
    return 0;
  }

  private static boolean isSuffixMatch(String name, int start,
      int suffixLen) {
    for(int i = 0; i < suffixLen; i++) {
      final char suffixChar = name.charAt(start + i);
      if(suffixChar < 'a' || suffixChar > 'z') {
        return false;
      }
      final char startChar = name.charAt(i);
      if(startChar >= 'A' && startChar <= 'Z') {
        if((char)(startChar + 32) != suffixChar) {
          return false;
        }
      } else if(startChar != suffixChar) {
        return false;
      }
    }
    return true;
  }
}
