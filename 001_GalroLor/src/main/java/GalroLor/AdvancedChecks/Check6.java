package GalroLor.AdvancedChecks;

import lombok.Generated;

/**
 * Check 6: Leet-speak pattern. Graded by leetCount, with further branches
 * on embedded-digit count, digit suffix and a synthetic-pattern check on
 * the leet-translated name.
 *
 * <p>Tiers:
 * <ul>
 *   <li>&#8805;5 leet chars: 50</li>
 *   <li>4 leet: 35</li>
 *   <li>3 leet: 25</li>
 *   <li>embedded-digit (&ge;3): 10</li>
 *   <li>embedded-digit (=2): 5</li>
 *   <li>digit suffix [2..4]: 10</li>
 *   <li>synthetic pattern after leet translation: 10</li>
 *   <li>any leet: 5</li>
 * </ul>
 */
public final class Check6 {

  // Reusable StringBuilder for synthetic-branch leet translation.
  private static final ThreadLocal<StringBuilder> REUSABLE_SB =
      ThreadLocal.withInitial(() -> new StringBuilder(16));

  @Generated
  private Check6() {
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated");
  }

  /**
   * @param name player's name
   * @return graded leet score (0-50)
   */
  public static int scoreLeetPattern(String name) {
    if(name == null) {
      return 0;
    }
    final int len = name.length();
    if(len < 3) {
      return 0;
    }
    // Count leet-speak digits and embedded digits in one pass.
    // Embedded digit = leet digit with a letter on both sides.
    int leetCount = 0;
    int embeddedDigits = 0;
    for(int i = 0; i < len; i++) {
      final char c = name.charAt(i);
      if(c == '0' || c == '1' || c == '3' || c == '4' || c == '7') {
        leetCount++;
        if(i > 0 && i < len - 1
            && isLetter(name.charAt(i - 1))
            && isLetter(name.charAt(i + 1))) {
          embeddedDigits++;
        }
      }
    }
    // Ladder: more leet chars = stronger leet-speak signal.
    if(leetCount >= 5) {
      return 50;
    }
    if(leetCount == 4) {
      return 35;
    }
    if(leetCount == 3) {
      return 25;
    }
    if(embeddedDigits >= 3) {
      return 10;
    }
    if(embeddedDigits == 2) {
      return 5;
    }
    if(leetCount >= 1) {
      int digitSuffixCount = 0;
      for(int i = len - 1; i >= 0; i--) {
        final char c = name.charAt(i);
        if(c < '0' || c > '9') {
          break;
        }
        digitSuffixCount++;
      }
      if(digitSuffixCount >= 2 && digitSuffixCount <= 4) {
        return 10;
      }
    }
    // Synthetic branch: translate leet, check synthetic pattern.
    if(leetCount > 0) {
      final StringBuilder sb = REUSABLE_SB.get();
      sb.setLength(0);
      for(int i = 0; i < len; i++) {
        sb.append(translateLeet(name.charAt(i)));
      }
      if(Check14.looksSyntheticPattern(sb)) {
        return 10;
      }
    }
    // Fall through: any leet seed.
    return leetCount >= 1 ? 5 : 0;
  }

  private static boolean isLetter(char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  private static char translateLeet(char c) {
    return switch(c) {
      case '0' -> 'o';
      case '1' -> 'i';
      case '3' -> 'e';
      case '4' -> 'a';
      case '5' -> 's';
      case '7' -> 't';
      case '8' -> 'b';
      default -> (c >= 'A' && c <= 'Z') ? (char)(c + 32) : c;
    };
  }
}
