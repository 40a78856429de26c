/*
 * Common shape of stored rows: an id and a JSON form.
 */
package torrotro.reports.reporterV2.db;

import org.json.JSONObject;

/**
 * A row of the runs database.
 */
public interface DbEntry {
    int getId();

    JSONObject toJson();
}
