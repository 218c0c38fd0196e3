package GalroLor.AdvancedChecks;

import lombok.Generated;

/**
 * Check 7: Human name + number pattern: Uppercase + 2-10 lowercase +
 * optional underscore + 2-4 digit suffix, 5-16 chars total.
 */
public final class Check7 {

  @Generated
  private Check7() {
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated");
  }

  /**
   * @param name player's name
   * @return 15 if human+number pattern matches, else 0
   */
  public static int scoreHumanNameNumberPattern(String name) {
    if(name == null) {
      return 0;
    }
    final int len = name.length();
    if(len < 5 || len > 16) {
      return 0;
    }
    char first = name.charAt(0);
    if(first < 'A' || first > 'Z') {
      return 0;
    }
    int i = 1;
    while(i < len) {
      char c = name.charAt(i);
      if(c < 'a' || c > 'z') {
        break;
      }
      i++;
    }
    int lowercaseCount = i - 1;
    if(lowercaseCount < 2 || lowercaseCount > 10) {
      return 0;
    }
    if(i < len && name.charAt(i) == '_') {
      i++;
    }
    int digitStart = i;
    while(i < len) {
      char c = name.charAt(i);
      if(c < '0' || c > '9') {
        break;
      }
      i++;
    }
    int digitCount = i - digitStart;
    if(i == len && digitCount >= 2 && digitCount <= 4) {
      return 15;
    }
    return 0;
  }
}
