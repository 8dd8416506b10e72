package app.ledger;

import org.json.JSONObject;

/** Removes the stored business logo from the data. */
public final class LogoStripper implements JsonHandler { @Override public final void handleJson(JSONObject o) { o.remove("businessLogoJpeg");  }
          }
