/*
 * Checks how LocaleStrings picks a strings file. A language chosen with setLanguage wins and is
 * remembered across instances. Otherwise the phone locale is tried, then its language part, then
 * the plain file. Also checks the line format and that a bad file fails to load. The host is
 * started once for the record store, and the locale property is cleared after each test.
 */
package util;

import crazy.Host;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Job 10 and the strings files' rules; the languages record store is the host's. */
public class LocaleStringsTest {
    @BeforeClass
    public static void startHost() {
        Host.start();
    }

    @After
    public void noPhoneLocale() {
        System.clearProperty("microedition.locale");
    }

    private static LocaleStrings look(String... locales) {
        // Every call reads the same look files under lang, so a new instance sees the language an
        // earlier one remembered.
        return new LocaleStrings("lang", "look", "properties", locales);
    }

    @Test
    public void theChosenLanguageIsLoadedAndRemembered() {
        LocaleStrings strings = look("en", "de");
        assertArrayEquals(new String[]{"English", "Deutsch"}, strings.getLanguages());
        assertEquals("plain", strings.getString("where"));
        // With two languages, only indices 0 and 1 are accepted.
        assertFalse(strings.setLanguage(-1));
        assertFalse(strings.setLanguage(2));
        assertTrue(strings.setLanguage(1));
        assertEquals("de", strings.getString("where"));
        System.setProperty("microedition.locale", "fr-CA");
        // A fresh instance keeps the chosen de even when the phone locale says fr-CA.
        assertEquals("de", look("en", "de").getString("where"));
    }

    @Test
    public void theFirstLanguageReplacesThePhoneLocaleAndIsRemembered() {
        System.setProperty("microedition.locale", "de-CH");
        LocaleStrings strings = look("fr_CA", "en");
        // Before any language is chosen here, the phone locale de-CH picks the de file.
        assertEquals("de", strings.getString("where"));
        assertTrue(strings.setLanguage(0));
        assertEquals("fr_CA", strings.getString("where"));
        assertEquals("fr_CA", look("fr_CA", "en").getString("where"));
    }

    @Test
    public void aLanguageIsStillLoadedAfterAReset() {
        LocaleStrings strings = look("en", "de");
        strings.getString("where");
        // reset does not stop a later setLanguage from loading that language's file.
        strings.reset();
        assertTrue(strings.setLanguage(1));
        assertEquals("de", strings.getString("where"));
    }

    @Test
    public void thePhoneLocaleComesBeforeItsLanguageAndThenThePlainFile() {
        System.setProperty("microedition.locale", "fr-CA");
        // fr-CA is first tried as fr_CA, de-CH falls back to de, and it-IT, with no file of its
        // own, falls back to the plain one.
        assertEquals("fr_CA", look("en").getString("where"));
        System.setProperty("microedition.locale", "de-CH");
        assertEquals("de", look("en").getString("where"));
        System.setProperty("microedition.locale", "it-IT");
        assertEquals("plain", look("en").getString("where"));
    }

    @Test
    public void linesAreReadAsKeyEqualsValueInUtf8() {
        LocaleStrings strings = new LocaleStrings("lang", "parse", "properties", new String[]{"en"});
        assertTrue(strings.load());
        // Keys keep their inner spaces, and the key noequals reads "next line value". Two- and
        // three-byte UTF-8 sequences each decode to one char, and unknown or empty keys give the
        // empty string.
        assertEquals("spaced value", strings.getString("spaced key"));
        assertEquals("next line value", strings.getString("noequals"));
        assertEquals("\u0416", strings.getString("two"));
        assertEquals("\u20ac5", strings.getString("three"));
        assertEquals("end", strings.getString("last"));
        assertEquals("", strings.getString("cut"));
        assertEquals("", strings.getString(""));
    }

    @Test
    public void aByteThatIsNotUtf8FailsTheLoadForGood() {
        for (String name : new String[]{"bad", "wrong", "cut", "missing"}) {
            LocaleStrings strings = new LocaleStrings("lang", name, "properties", new String[]{"en"});
            // A second load fails as well, so the failure lasts, and every key then gives the
            // empty string.
            assertFalse(name, strings.load());
            assertFalse(name, strings.load());
            assertEquals(name, "", strings.getString("ok"));
        }
    }
}
