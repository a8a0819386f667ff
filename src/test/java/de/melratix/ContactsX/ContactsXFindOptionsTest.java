/*
 * Tests that ContactsXFindOptions takes its six field flags from the "fields" object of its JSON
 * options, keeping the default of each flag the object doesn't name, and of all six when the
 * options are null or empty.
 */
package de.melratix.ContactsX;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class ContactsXFindOptionsTest {

    /**
     * Joins the six flags in a fixed order so one assertEquals compares them all; the defaults
     * give "truetruetruetruefalsefalse".
     */
    private static String fields(ContactsXFindOptions options) {
        return "" + options.displayName + options.firstName + options.middleName + options.familyName
                + options.phoneNumbers + options.emails;
    }

    @Test
    public void withoutFieldsTheDefaultsStay() throws Exception {
        String defaults = "" + true + true + true + true + false + false;
        assertEquals(defaults, fields(new ContactsXFindOptions(null)));
        assertEquals(defaults, fields(new ContactsXFindOptions(new JSONObject())));
    }

    @Test
    public void fieldsAreFollowedAndTheRestDefault() throws Exception {
        ContactsXFindOptions options = new ContactsXFindOptions(
                new JSONObject("{\"fields\": {\"displayName\": false, \"middleName\": false, \"emails\": true}}"));
        assertEquals("" + false + true + false + true + false + true, fields(options));
    }
}
