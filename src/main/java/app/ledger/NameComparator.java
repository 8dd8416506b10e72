/*
 * Orders integer indexes into a JSON array by the "name" field of the objects they point to, using
 * the given Collator. This sorts an index list by name without reordering the array itself, and
 * each index must point to an object.
 */
package app.ledger;

import java.text.Collator;
import java.util.Comparator;

import org.json.JSONArray;

import site.raymand.nativeapp.MainActivity;

public final class NameComparator implements Comparator {
  public final Collator collator;
  public final JSONArray items;

  public NameComparator(Collator collator, JSONArray items) {
    this.collator = collator;
    this.items = items;
  }

  @Override
  public final int compare(Object left, Object right) {
    Integer first = (Integer) left, second = (Integer) right;
    return collator.compare(items.optJSONObject(first).optString("name"), items.optJSONObject(second).optString("name"));
  }
}
