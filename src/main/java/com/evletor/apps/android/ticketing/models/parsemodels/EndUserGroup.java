package com.evletor.apps.android.ticketing.models.parsemodels;

import android.text.TextUtils;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * <code>EndUserGroup</code> object. This is a Parse model (POJO) that wraps the
 * <code>EndUserGroup<code/> Parse Class.
 * This object holds the names for different groups of people to which tickets can be
 * released.
 * See {@link com.evletor.apps.android.ticketing
 * .models.parsemodels.Event#getReleasedGroups() getReleasedGroups()}.
 */
@ParseClassName("EndUserGroup")
public class EndUserGroup extends ParseObject {

    /* ********************
     * Parse Column Names *
     * *************************************************************************************** */
    public static final String PARSE_KEY_GROUP_NAME = "groupName";

    /* *************************************************************************************** */

    //Fields
    String groupName;

    /**
     * This empty Constructor is used internally by Parse to instantiate {@link EndUserGroup}
     * objects when queries are run.
     * NEVER CALL IT YOURSELF
     */
    public EndUserGroup() { }

    /**
     * Reads the column again on every call, so the field only caches the last read. It never
     * returns null: a missing or empty groupName comes back as "".
     */
    public String getGroupName() {
        groupName = getString(PARSE_KEY_GROUP_NAME);
        groupName = TextUtils.isEmpty(groupName) ? "" : groupName;
        return groupName;
    }

    /**
     * Get the <code>ParseQuery</code> instance for this class. This allows you to query for
     * {@link EndUserGroup EndUserGroup} objects.
     * @return a <code>ParseQuery</code>instance that can be used to fetch many
     * {@link com.evletor.apps.android.ticketing.models.parsemodels.EndUserGroup EndUserGroup}
     */
    public static ParseQuery<EndUserGroup> getQuery() {
        // The query is typed to EndUserGroup. The Parse class it searches is "EndUserGroup", taken
        // from the @ParseClassName annotation.
        return ParseQuery.getQuery(EndUserGroup.class);
    }

}
