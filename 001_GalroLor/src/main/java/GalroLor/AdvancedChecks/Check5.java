package GalroLor.AdvancedChecks;

import lombok.Generated;

/**
 * Check 5: Word + word + number + truncation pattern. Fires when the tail
 * after the number is a (case-insensitive) prefix of either word or of
 * both words concatenated.
 */
public final class Check5 {

  @Generated
  private Check5() {
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated");
  }

  /**
   * @param name player's name
   * @return 15 if truncated-trail pattern fires, otherwise 0
   */
  public static int scoreWordNumberTruncationPattern(String name) {
    if(name == null) {
      return 0;
    }
    final int len = name.length();
    if(len < 8) {
      return 0;
    }
    final int wordAStart = 0;
    final int wordAEnd = findWordEnd(name, wordAStart);
    if(wordAEnd - wordAStart < 2) {
      return 0;
    }
    int wordBStart = wordAEnd;
    if(wordBStart < len && name.charAt(wordBStart) == '_') {
      wordBStart++;
    }
    final int wordBEnd = findWordEnd(name, wordBStart);
    if(wordBEnd - wordBStart < 2) {
      return 0;
    }
    int numStart = wordBEnd;
    if(numStart < len && name.charAt(numStart) == '_') {
      numStart++;
    }
    int numEnd = numStart;
    while(numEnd < len && name.charAt(numEnd) >= '0'
        && name.charAt(numEnd) <= '9') {
      numEnd++;
    }
    final int numLen = numEnd - numStart;
    if(numLen < 1 || numLen > 4) {
      return 0;
    }
    int trailStart = numEnd;
    if(trailStart < len && name.charAt(trailStart) == '_') {
      trailStart++;
    }
    final int trailLen = len - trailStart;
    if(trailLen < 3) {
      return 0; // short tail
    }
    if(compare(name, trailStart, trailLen, wordAStart, wordAEnd - wordAStart)
        || compare(name, trailStart, trailLen, wordBStart, wordBEnd - wordBStart)
        || compareConcat(name, trailStart, trailLen, wordAStart, wordAEnd,
            wordBStart, wordBEnd)
        || compareConcat(name, trailStart, trailLen, wordBStart, wordBEnd,
            wordAStart, wordAEnd)) {
      return 15;
    }
    return 0;
  }

  private static int findWordEnd(String s, int start) {
    int i = start;
    final int len = s.length();
    while(i < len) {
      final char c = s.charAt(i);
      if(i > start) { // lower-to-upper transition ends the word
        final char prev = s.charAt(i - 1);
        if(prev >= 'a' && prev <= 'z' && c >= 'A' && c <= 'Z') {
          return i;
        }
      }
      if((c >= '0' && c <= '9') || c == '_'
          || (c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
        return i;
      }
      i++;
    }
    return i;
  }

  private static boolean compare(String s, int tStart, int tLen,
      int targetStart, int targetLen) {
    if(tLen > targetLen) {
      return false;
    }
    for(int i = 0; i < tLen; i++) {
      if(!charMatch(s.charAt(tStart + i), s.charAt(targetStart + i))) {
        return false;
      }
    }
    return true;
  }

  private static boolean compareConcat(String s, int tStart, int tLen,
      int w1S, int w1E, int w2S, int w2E) {
    final int w1Len = w1E - w1S;
    final int totalTargetLen = w1Len + (w2E - w2S);
    if(tLen > totalTargetLen) {
      return false;
    }
    for(int i = 0; i < tLen; i++) {
      final char targetChar;
      if(i < w1Len) {
        targetChar = s.charAt(w1S + i);
      } else {
        targetChar = s.charAt(w2S + (i - w1Len));
      }
      if(!charMatch(s.charAt(tStart + i), targetChar)) {
        return false;
      }
    }
    return true;
  }

  private static boolean charMatch(char trail, char base) {
    final char t = (trail >= 'A' && trail <= 'Z')
        ? (char)(trail + 32) : trail;
    final char b = (base >= 'A' && base <= 'Z')
        ? (char)(base + 32) : base;
    return t == b;
  }
}
