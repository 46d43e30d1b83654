/*
 * Holds one team's match statistics as public int fields filled from a JSON object.
 */
package cz.dornetix.synotliga.model;

import org.json.JSONObject;

public class TeamStats {

	public int ballPossession;
	public int shots;
	public int shotsOnTarget;
	public int corners;
	public int fouls;
	public int yellowCards;
	public int redCards;
	public int offsides;
	public int passes;
	public int passesAccurate;
	public int crosses;
	public int crossesAccurate;


	/**
	 * optInt returns 0 for a missing or non-numeric key, so an incomplete object still yields an
	 * instance full of zeros. Only an exception, such as obj being null, leads to null.
	 */
	public static TeamStats fromJson(JSONObject obj) {
		try {
			TeamStats item = new TeamStats();
			item.ballPossession = obj.optInt("ball_possession_%");
			item.shots = obj.optInt("shots");
			item.shotsOnTarget = obj.optInt("shots_on_target");
			item.corners = obj.optInt("corners");
			item.fouls = obj.optInt("fouls");
			item.yellowCards = obj.optInt("yellow_cards");
			item.redCards = obj.optInt("red_cards");
			item.offsides = obj.optInt("offsides");
			item.passes = obj.optInt("passes");
			item.passesAccurate = obj.optInt("passes_accurate");
			item.crosses = obj.optInt("crosses");
			item.crossesAccurate = obj.optInt("crosses_accurate");
			return item;
		} catch (Exception e) {
			return null;
		}
	}

}
