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
    for (String key : keys.split(",(?=(?:[^`]*`[^`]*`)*[^`]*$)")) {
      String trimmed = key.trim();
      int end = trimmed.startsWith("`") ? trimmed.indexOf('`', 1) + 1 : 0;
      String[] words = trimmed.substring(end).trim().split("\\s+");
      if (end == 0 && words[0].isEmpty()) {
        continue;
      }
      boolean descending = (end > 0 || words.length > 1)
          && words[words.length - 1].equalsIgnoreCase("DESC");
      String name = end > 0 ? trimmed.substring(1, end - 1) : words[0].replace("`", "");
      definitions.add(new KeyDefinition(name, descending));
    }
    return definitions.toArray(new KeyDefinition[0]);
  }
}
