/*
 * Filters grouped rows as text is typed. rows, items and caption run in parallel by group:
 * rows.get(g) holds the views, items.get(g) their LevelInfo, and caption.get(g) the header. A row
 * shows when the text is empty, appears in its label, or equals its index. A header shows only
 * when at least one of its rows does.
 */
package app.ledger;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

/** Filters grouped rows by the typed text and hides groups without visible rows. */
public final class RowFilterWatcher implements TextWatcher {
  public final ArrayList rows;
  public final ArrayList items;
  public final ArrayList caption;

  public RowFilterWatcher(
      ArrayList rows,  ArrayList items, ArrayList caption) {
    this.rows = rows;
    this.items = items;
    this.caption = caption;
  }

  @Override
  public final void afterTextChanged(Editable s) {}

  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count) {
    // The text is trimmed and lower-cased with Locale.ROOT. Typing "12" shows rows whose index is
    // 12 or whose label contains "12".
    String needle = s.toString().trim().toLowerCase(Locale.ROOT);
    for (int g = 0; g < rows.size(); g = g + 1) {
      boolean visible = false;
      for (int i = 0; i < ((ArrayList) rows.get(g)).size(); i = i + 1) {
        final LevelInfo item =
            (LevelInfo) ((ArrayList) items.get(g)).get(i);
        final boolean show =
            needle.isEmpty() || item.label.toLowerCase(Locale.ROOT).contains(needle)
                || String.valueOf(item.index).equals(needle);
        ((View) ((ArrayList) rows.get(g)).get(i))
            .setVisibility(show ? View.VISIBLE : View.GONE);
        // The loop continues after a visible row is found, because each row's visibility must
        // still be set.
        visible = visible || show;
      }
      ((View) caption.get(g)).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  }
