/*
 * Packs an action key and its data into two strings, keeping string data as is and JSON-encoding
 * anything else with Gson.
 */
package com.vellelia.floatingbutton.bridging;

import com.google.gson.Gson;

public class UnityEventData
{
	public String ActionKey;
	public String JsonData;

	public UnityEventData(String actionKey, Object data)
	{
		ActionKey = actionKey;

		if (data.getClass() == String.class)
		{
			JsonData = data.toString();
		}
		else
		{
			JsonData = new Gson().toJson(data);
		}
	}
}
