/*
 * Parses one tournament round from JSON into its number, a specification string and a list of
 * duels. Of these, only the duel list has a getter.
 */
package cz.dornetix.synotliga.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tournament {

	private final int number;
	private final String specification;
	private final ArrayList<Duel> duels;

	private Tournament(int number, String specification, ArrayList<Duel> duels) {
		this.number = number;
		this.specification = specification;
		this.duels = duels;
	}

	/**
	 * A missing attributes object, number, specification or duel array throws, and the method
	 * returns null. A duel that Duel.fromJson rejects with null is skipped without failing the
	 * tournament.
	 */
	public static Tournament fromJson(JSONObject obj) {
		try {
			JSONObject attributes = obj.getJSONObject("attributes");
			int number = attributes.getInt("number");
			String specification = attributes.getString("specification");

			ArrayList<Duel> duels = new ArrayList<Duel>();
			JSONArray items = obj.getJSONArray("duel");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				Duel duel = Duel.fromJson(item);
				if (duel != null) {
					duels.add(duel);
				}
			}

			return new Tournament(number, specification, duels);
		} catch (Exception e) {
			return null;
		}
	}

	public ArrayList<Duel> getDuels() {
		return duels;
	}

}
