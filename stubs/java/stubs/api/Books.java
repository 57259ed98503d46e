// Part of the stand-in for the app's REST API server: what the statements read from the store.
package stubs.api;

import java.util.List;

import org.json.JSONObject;

public interface Books {
    List<JSONObject> records(int userId);        // records the user may read (record JSON of api-contract §4)
    List<JSONObject> transactions(int recordId); // every transaction of the record, transaction JSON shape of
                                                 // api-contract §5 (transactions/find), oldest first
    List<JSONObject> entities(int userId, int recordId); // entity JSON of §5/§6 with is_linked_to_kpi and position
}
