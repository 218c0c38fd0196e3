package GalroLor.AdvancedChecks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Generated;

/**
 * Score-level aggregator: evaluate all Checks and return the sum of their
 * contributions.
 */
public final class CheckCaller {

  @Generated
  private CheckCaller() {
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated");
  }

  /**
   * Evaluate all checks against a player's name and cache.
   *
   * @param playerName the player's display name (with preserved case)
   * @param uuid the player's UUID
   * @param ip the player's IP address
   * @param subnet the player's subnet
   * @param recentNames the cache keyed by name
   * @param recentNameList the cached names
   * @param recentTimestamps the cached join timestamps
   * @return total additive score
   */
  public static int evaluate(String playerName, String uuid, String ip,
      String subnet, Map<String, Long> recentNames,
      List<String> recentNameList,
      List<Long> recentTimestamps) {
    if(playerName == null) {
      return 0;
    }
    int totalScore = 0;
    // Cache-wide checks
    totalScore += Check1.scoreLengthPattern(recentNameList);
    totalScore += Check2.scoreCapitalizationPatternSwarm(recentNameList);
    totalScore += Check10.scoreSuspiciousTiming(recentTimestamps,
        System.currentTimeMillis());
    totalScore += Check17.scoreEditDistanceClustering(playerName,
        recentNameList);
    totalScore += Check19.scoreRepeatedBaseWord(playerName,
        recentNameList);
    // Per-name checks
    totalScore += Check3.scoreLowercaseRepeatPattern(playerName);
    totalScore += Check4.scoreWordRepeatTruncatedPattern(playerName);
    totalScore += Check5.scoreWordNumberTruncationPattern(playerName);
    totalScore += Check6.scoreLeetPattern(playerName);
    totalScore += Check7.scoreHumanNameNumberPattern(playerName);
    totalScore += Check8.scoreBotKeyword(playerName);
    totalScore += Check9.scoreRepeatedWordPairPattern(playerName);
    // Structural checks
    totalScore += Check11.scoreSyntheticWord(playerName);
    totalScore += Check16.scoreEntropy(playerName);
    totalScore += Check18.scoreDegeneratePattern(playerName);
    totalScore += Check15.scoreUUIDVersion(uuid);
    // Word+number branch
    totalScore += evaluateWordNumberBranch(playerName);
    return totalScore;
  }

  /**
   * Breakdown of contributions for a single name (for audit / UI).
   *
   * @param playerName the player's display name
   * @return LinkedHashMap of checkName → contribution
   */
  public static Map<String, Integer> breakdown(String playerName) {
    Map<String, Integer> scores =
        new LinkedHashMap<>();
    if(playerName == null) {
      return scores;
    }
    scores.put("Check 3  — Lowercase Repeat",
        Check3.scoreLowercaseRepeatPattern(playerName));
    scores.put("Check 4  — Word Repeat/Truncated",
        Check4.scoreWordRepeatTruncatedPattern(playerName));
    scores.put("Check 5  — Word+Number Truncation",
        Check5.scoreWordNumberTruncationPattern(playerName));
    scores.put("Check 6  — Leet-Speak",
        Check6.scoreLeetPattern(playerName));
    scores.put("Check 7  — Human Name+Number",
        Check7.scoreHumanNameNumberPattern(playerName));
    scores.put("Check 8  — Bot Keyword",
        Check8.scoreBotKeyword(playerName));
    scores.put("Check 9  — Repeated Word Pair",
        Check9.scoreRepeatedWordPairPattern(playerName));
    scores.put("Check 11 — Synthetic Word",
        Check11.scoreSyntheticWord(playerName));
    scores.put("Check 16 — Entropy",
        Check16.scoreEntropy(playerName));
    scores.put("Check 18 — Degenerate Pattern",
        Check18.scoreDegeneratePattern(playerName));
    scores.put("Word+Number Branch",
        evaluateWordNumberBranch(playerName));
    scores.put("Check 19 — Repeated Base Word", 0);
    return scores;
  }

  /**
   * Word+number branch: for names ending in 2-4 digits, fire 20 only if
   * &ge;75% of the segments before the digits are not human-like.
   */
  private static int evaluateWordNumberBranch(String playerName) {
    final int len = playerName.length();
    if(len < 4) {
      return 0;
    }
    // Find trailing digits
    int digitStart = len;
    while(digitStart > 0
        && playerName.charAt(digitStart - 1) >= '0'
        && playerName.charAt(digitStart - 1) <= '9') {
      digitStart--;
    }
    final int digitCount = len - digitStart;
    if(digitCount < 2 || digitCount > 4 || digitStart == 0) {
      return 0;
    }
    int syntheticSegments = 0;
    int totalSegments = 0;
    // Split the head at underscores and lower-to-upper transitions.
    int segmentStart = 0;
    for(int i = 1; i <= digitStart; i++) {
      boolean boundary = (i == digitStart)
          || playerName.charAt(i) == '_'
          || (playerName.charAt(i - 1) >= 'a'
          && playerName.charAt(i - 1) <= 'z'
          && playerName.charAt(i) >= 'A'
          && playerName.charAt(i) <= 'Z');
      if(boundary) {
        String segment = playerName.substring(segmentStart, i);
        if(!segment.isEmpty() && !segment.equals("_")) {
          totalSegments++;
          if(!Check13.isHumanLike(segment)) {
            syntheticSegments++;
          }
        }
        if(i < digitStart && playerName.charAt(i) == '_') {
          i++;
        }
        segmentStart = i;
      }
    }
    if(totalSegments == 0) {
      return 0;
    }
    int pct = (syntheticSegments * 100) / totalSegments;
    return pct >= 75 ? 20 : 0;
  }

}
