package com.dalrevex.dalrevex4android.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DalrevexUtils {

  /**
   * Merge two lists together. If either one is null, return the other.
   */
  @SuppressWarnings("unchecked")
  public static List mergeLists(List list1, List list2) {
    List result;
    if (list1 == null && list2 == null) {
      result = new ArrayList();
    } else if (list1 != null && list2 == null) {
      // The non-null argument itself is returned, not a copy, so later changes to it show in the
      // result.
      result = list1;
    } else if (list1 == null && list2 != null) {
      result = list2;
    } else {
      // A new list holds list1's items followed by list2's, and neither input is changed.
      result = new ArrayList(list1);
      result.addAll(list2);
    }
    return result;
  }

  /**
   * Merge two maps together. If either one is null, return the other.
   */
  @SuppressWarnings("unchecked")
  public static Map mergeMaps(Map map1, Map map2) {
    Map result;
    if (map1 == null && map2 == null) {
      result = new HashMap();
    } else if (map1 != null && map2 == null) {
      result = map1;
    } else if (map1 == null && map2 != null) {
      result = map2;
    } else {
      // When both maps have the same key, map2's value wins.
      result = new HashMap(map1);
      result.putAll(map2);
    }
    return result;
  }
}
