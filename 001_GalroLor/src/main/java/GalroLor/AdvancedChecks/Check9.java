package GalroLor.AdvancedChecks;

import lombok.Generated;

/**
 * Check 9: Repeated word pair: name of even length whose first half equals
 * its second half (case-insensitive).
 */
public final class Check9 {

  @Generated
  private Check9() {
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated");
  }

  /**
   * @param name player's name
   * @return 25 if first half equals second half (case-insensitive), else 0
   */
  public static int scoreRepeatedWordPairPattern(String name) {
    if(name == null) {
      return 0;
    }
    final int len = name.length();
    if(len < 4 || (len & 1) != 0) {
      return 0;
    }
    final int half = len / 2;
    for(int i = 0; i < half; i++) {
      char c1 = name.charAt(i);
      char c2 = name.charAt(i + half);
      if(c1 != c2) {
        if(c1 >= 'A' && c1 <= 'Z') {
          c1 += 32;
        }
        if(c2 >= 'A' && c2 <= 'Z') {
          c2 += 32;
        }
        if(c1 != c2) {
          return 0;
        }
      }
    }
    return 25;
  }
}
