/*
 * Fetches the state list for CommonFunctions.gCountryID from the web service and rebuilds the two
 * |-separated picker strings from the reply.
 */
package com.evmerex.customer;

import com.evmerex.beans.States;
import com.evmerex.common.CollectionList;
import com.evmerex.common.CommonFunctions;
import com.evmerex.parsers.StatesParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Loads the states of the business's country into CommonFunctions.gStateID and gStateNames, the
 * lists the state picker offers. It runs on a worker thread and needs no screen.
 */
public class StatesActivity
{
	private static final String METHOD_NAME = "GetStateList";

	/** Gives false when the call fails; the cached lists then keep their previous contents. */
	public boolean GetStateList()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Only the user and the country go with this call, not the business.
		params.add(new BasicNameValuePair("LoggedInUserID", String.valueOf(CommonFunctions.gLoggedInUserID)));
		params.add(new BasicNameValuePair("CountryID", String.valueOf(CommonFunctions.gCountryID)));
		String sReply = CollectionList.CallWebService(METHOD_NAME, params);
		if (sReply.equals(CollectionList.HOST_UNRESOLVED))
			return false;
		// ID and name are appended together to keep the two strings aligned.
		CommonFunctions.gStateID = new StringBuilder("|0|");
		CommonFunctions.gStateNames = new StringBuilder("|Select State|");
		// An empty parsed list leaves only the placeholder entries.
		for (States objState : new StatesParser(sReply).GetStates())
		{
			CommonFunctions.gStateID.append(objState.StateID + "|");
			CommonFunctions.gStateNames.append(objState.StateName + "|");
		}
		return true;
	}
}
