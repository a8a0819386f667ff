/*
 * Works out which contact fields a search should cover from an optional JSON object's "fields"
 * entry. The name fields default to included, and phone numbers and emails default to excluded.
 * These defaults hold when the options, the "fields" object or a single key is missing.
 */
package de.melratix.ContactsX;

import org.json.JSONObject;

public class ContactsXFindOptions {

    boolean familyName = true;
    boolean middleName = true;
    boolean firstName = true;
    boolean displayName = true;

    boolean phoneNumbers;
    boolean emails;

    public ContactsXFindOptions (JSONObject options) {

        if (options != null) {
            JSONObject fields = options.optJSONObject("fields");

            if (fields != null) {
                parseFields(fields);
            }
        }
    }

    private void parseFields(JSONObject fields) {

        displayName = fields.optBoolean("displayName", true);
        firstName = fields.optBoolean("firstName", true);
        middleName = fields.optBoolean("middleName", true);
        familyName = fields.optBoolean("familyName", true);

        // Without a default argument, optBoolean gives false for a missing or non-boolean key, so
        // these two fields stay off unless asked for.
        phoneNumbers = fields.optBoolean("phoneNumbers");
        emails = fields.optBoolean("emails");
    }
}
