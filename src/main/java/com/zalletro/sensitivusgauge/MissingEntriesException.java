/*
 * Checked exception carrying a message and a public list of entry names that starts out null.
 */
package com.zalletro.sensitivusgauge;

import java.util.List;

class MissingEntriesException extends Exception {
  public List<String> entries;

  MissingEntriesException(String message) {
    super(message);
  }
}
