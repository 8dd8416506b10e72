/*
 * Used as a JsonHandler on the app state. It finds the sale in "sales" whose id matches fact's id
 * and stores templates[index] as its print template. It also stores the style that
 * ExportUtils.templateStyle gives for that template.
 */
package app.ledger;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/** Stores the chosen print template and its style on a sale. */
public final class PrintTemplateStep implements JsonHandler { public final MainActivity activity;
  public final JSONObject fact;
  public final String[] templates;
  public final int index;

  public PrintTemplateStep(MainActivity activity, JSONObject fact, String[] templates, int index) {
    this.activity = activity;
    this.fact = fact;
    this.templates = templates;
    this.index = index;
  }

  @Override
  public final void handleJson(JSONObject state) throws Exception {
    // getJSONArray throws if the state has no "sales" array.
    JSONObject sale = MainActivity.findById(state.getJSONArray("sales"), fact.getString("id"));
    sale.put("printTemplate", templates[index]);
    sale.put("printTemplateStyle", ExportUtils.templateStyle(templates[index],state));
  }

}
