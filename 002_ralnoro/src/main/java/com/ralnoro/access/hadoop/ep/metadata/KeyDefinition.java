package com.ralnoro.access.hadoop.ep.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One key column of a partition-by or order-by list, with its direction.
 */
public class KeyDefinition implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String keyName;
  private final boolean descending;

  public KeyDefinition(String keyName, boolean descending) {
    this.keyName = keyName;
    this.descending = descending;
  }

  public String getKeyName() {
    return keyName;
  }

  public boolean isDescending() {
    return descending;
  }

  /**
   * The keys of a list such as "a, b DESC, c ASC": comma-separated column names, each optionally
   * followed by ASC or DESC (any case). Names may be quoted with backquotes.
   */
  public static KeyDefinition[] createKeysDefinition(String keys) {
    List<KeyDefinition> definitions = new ArrayList<>();
    for (String key : keys.split(",")) {
      String[] words = key.trim().split("\\s+");
      if (words[0].isEmpty()) {
        continue;
      }
      boolean descending = words.length > 1 && words[words.length - 1].equalsIgnoreCase("DESC");
      definitions.add(new KeyDefinition(words[0].replace("`", ""), descending));
    }
    return definitions.toArray(new KeyDefinition[0]);
  }
}
