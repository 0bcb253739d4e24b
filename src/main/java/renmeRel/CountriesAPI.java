package renmeRel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the countries of the invoicing application's API.
 */
public class CountriesAPI {
	/**
	 * Returns a map from country id to country name, built from GET {API_URL}/countries.
	 */
	public static Map<Integer, String> getInverseCountries() throws IOException, InterruptedException {
		Map<Integer, String> inverseCountries = new HashMap<Integer, String>();
		// A body without a "data" array, or an entry lacking an int id or a name, throws
		// JSONException to the caller.
		JSONArray countries = new JSONObject(ClientAPI.get("/countries")).getJSONArray("data");
		for(int i = 0; i < countries.length(); i++) {
			JSONObject country = countries.getJSONObject(i);
			// A repeated id keeps the last name.
			inverseCountries.put(country.getInt("id"), country.getString("name"));
		}
		return inverseCountries;
	}
}
