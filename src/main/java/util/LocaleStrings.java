package util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Hashtable;
import java.util.Vector;

/*
 * i18n class. Loads the strings from a file at the given path with the given name in the current
 * or requested locale.
 *
 * Format for the files is:
 * contains key-value pairs separated by SEPARATOR, one pair per line.
 * example: myKey=myValue
 *
 * The locale is appended to the file name with underscore: languageCode_countryCode.
 *
 */
public class LocaleStrings
{

	/**
	 * Splits key from value; a line without it makes its next line the value.
	 */
	public static final char SEPARATOR = '=';

	/**
	 * Loads a list of strings for a given locale, e.g. with following resources
	 *
	 * path:		strings
	 * fileEnding:	properties (or any other the user chooses)
	 * fallback: 	strings.properties
	 * locales:		en-US or en_US, de-DE or de_DE
	 * 				strings_en_US.properties, strings_de_DE.properties
	 *
	 * If no file for the locale is found, strings.properties is used.
	 *
	 * for all locales you must also provide properties with translated strings for 	"lang0", "lang1", ...
	 * which - as for all other content strings - is separated by '=', so also "lang1=Deutsch".
	 *
	 * @param path directory in jar.
	 * @param fileStem file name: the file fileStem.suffix (and sometimes also fileStem_LOCALE.suffix) is loaded.
	 * @param fileEnding file type, e.g. "properties".
	 * @param locales the selectable locales.
	 */
	public LocaleStrings( String path, String fileStem, String fileEnding, String[] locales )
	{
		this.extension = fileEnding;
		loaded = false;

		this.baseName = fileStem;

		StringBuffer loadPathBuf = new StringBuffer();
		loadPathBuf.append( '/' );
		// Resources are loaded from the jar root, or from a subdirectory when path is non-blank,
		// e.g. "/strings/".
		if (path != null && path.trim().length() != 0 )
		{
			loadPathBuf.append( path ).append( '/' );
		}

		this.basePath = loadPathBuf.toString();

		// locales
		this.locales = locales;

		// restore the saved selection
		selectLocale();
	}


    /**
     * Tries to determine the locale that was last selected and stored in the locale selection record,
     * and keeps it in 'currentLocale' for load().
     */
    private void selectLocale()
    {
		// without a valid saved selection the phone locale is taken when loading.
		if (locales != null)
		{
			// read saved locale
			String selectedLanguage = readSavedLanguage();

			// only accept a saved language that is still supported
			currentLocale = null;
			// A saved locale that is no longer in locales is ignored, leaving currentLocale null
			// so load falls back to the phone locale.
			if (selectedLanguage != null)
			{
				for (int i = 0; i < locales.length; i++)
				{
					if (selectedLanguage.equals(locales[i]))
					{
						currentLocale = selectedLanguage;
						return;
					}
				}
			}
		}
    }


	/**
	 * Retrieves a user-friendly language name for each supported language.
	 *
	 * @return list with the locale strings to be displayed to the user.
	 */
	public String[] getLanguages()
	{
		String[] userFriendly = new String[locales.length];

		for (int i = 0; i < locales.length; i++)
		{
			// Display names come from the keys "lang0", "lang1", ... in the loaded file, in the
			// same order as locales.
			userFriendly[i] = getString( "lang" + i );
		}

		return userFriendly;

	}


	/**
	 * Selects the locale at the given index, loads its strings and stores the selection.
	 *
	 * @param selectedLanguage index into the locales
	 * @return true for success, false for invalid input
	 */
	public boolean setLanguage(int selectedLanguage)
	{
		// The locale in use before the change is kept to decide whether a reload is needed.
		String currentLanguage = this.currentLocale;

		// must be inside bounds
		if (selectedLanguage < 0 || selectedLanguage >= locales.length )
		{
			return false;
		}

		// remember new settings
		this.currentLocale = locales[selectedLanguage];
		// was the language already chosen?
		if (currentLanguage == currentLocale)
		{
			// no need to reload!
			return true;
		}

		// Clearing the cached path makes openStream resolve the file again for the new locale.
		resourcePath = null;

		// load resources
		if (load())
		{
			// store last language
			saveLanguage( this.currentLocale );
			return true;
		}
		else
		{
			return false;
		}
	}


	private String readSavedLanguage()
	{
		if (RecordList.exists( "languages" )) {

			// the language
			RecordList langStore = null;
			Vector records;
			try
			{
				// The selection is stored in a one-entry record list named "languages", with the
				// locale as the text.
				langStore = new RecordList( "languages", 1, true );
				records = langStore.readRecords( false );

				// exactly one stored language is expected
				if (records.size() != 1)
				{
					// Anything other than exactly one record counts as no saved selection.
					return null;
				}
				else
				{
					return ((RecordList.RankedEntry) records.elementAt( 0 )).text;
				}
			}
			catch( Exception e )
			{
				// does not matter, no saved language
			}
			finally
			{
				if (langStore != null)
					langStore.close();
			}

		}
		return null;

	}


	private void saveLanguage(String selectedLanguage)
	{
		RecordList store = null;

		try
		{
			store = new RecordList( "languages", 1, true );
			// Record 1 is overwritten, or created when the store is empty, so only one language is
			// kept.
			store.writeRecord( 1, selectedLanguage, 1 );
		}
		catch( Exception e )
		{
		}
		finally {
			if ( store != null )
				store.close();
		}
	}

	public String getString(String key)
	{
		if (!loaded)
		{
			// Strings load on first use; if loading fails every key returns an empty string.
			if (!load())
				return "";
		}

		String value = (String) translations.get( key );
		if (value == null)
		{
			return "";
		}
		else
		{
			return value;
		}
	}

	// ---------- private -------------------

	private Hashtable translations;
	private StringBuffer tmpSB = new StringBuffer();
	private boolean reachedEnd = false;

	private String resourcePath = null;
	private String basePath;
	private String extension = "";
	private String baseName;

	private boolean loaded = false;
	private boolean failed = false;

	// for further reading
	private String currentLocale = null;
	private String[] locales;


	// releases memory used for loading.
	public void reset()
	{
		translations = null;
		// setLanguage builds a new path from the names, so they are kept while there are locales
		if (resourcePath != null && locales == null)
		{
			baseName = null;
			extension = null;
			basePath = null;
		}
		this.loaded = false;
		// With reachedEnd set, readKey and readValue return null until load clears it again.
		this.reachedEnd = true;
		tmpSB = null;
	}


	public boolean load()
	{
		// the resources (for the right locale) were not successfully loaded before
		// -> do not provide translations at all.
		if (failed)	{
			// A failure is permanent; once failed is set, no later load or language change tries
			// again.
			return false;
		}

		DataInputStream dis = null;
		try
		{

			InputStream is = openStream();
			if ( is == null )
				return false;

			dis = new DataInputStream( is );
			translations = new Hashtable();
			reachedEnd = false;

			tmpSB = new StringBuffer();

			// read key=value pairs until the end of the stream
			String key = readKey( dis );
			String value = null;

			while (key != null)
			{
				key = key.trim();

				// Blank keys are skipped, and so is the rest of their line.
				if (key.length() > 0)
				{
					value = readValue( dis );
					if (value != null)
					{
						translations.put( key, value.trim() );
					}
				}
				key = readKey( dis );
			}

			dis.close();

			loaded = true;
		}
		catch (Exception e)
		{
			// Any read or decoding error marks the whole resource as failed and drops partial
			// translations.
			failed = true;
			reset();
			return false;
		}
		finally
		{
			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (IOException e1)
				{
				}
			}
		}

		return true;
	}

	private InputStream openStream()
	{
		if ( failed ) {
			return null;
		}

		// we still must determine an uri
		if ( resourcePath == null )
		{
			// 1. Determine locale if not yet selected (or load saved one)
			String localeToTake = null;

			// Lookup order: the chosen locale, or else the phone locale as given and then its
			// language part alone, and finally the file without a locale suffix.
			if ( currentLocale == null )
			{
				///// 2. Take the phone locale

				// 2.1 Retrieve current phone/user locale
				String phoneLocale = System.getProperty ( "microedition.locale" );
				if (phoneLocale != null)
				{
					// country locale separator in file names is "_", not "-"
					phoneLocale = phoneLocale.replace( '-', '_' );

					// E.g. phone locale "de-DE" gives "/strings/strings_de_DE.properties".
					resourcePath = basePath + baseName + "_" + phoneLocale + "." + extension;
					InputStream is = getClass().getResourceAsStream(resourcePath);
					if ( is != null )
					{
						// 1. current phone locale selection - first try as it is.
						return is;
					}
					else
					{
						// 2. current phone locale selection - try only for user locale
						// select user locale only
						int pos = phoneLocale.indexOf( '_' );
						if (pos != -1)
						{
							// E.g. "de_DE" becomes "de" for "strings_de.properties".
							phoneLocale = phoneLocale.substring( 0, pos );
                                                        resourcePath = basePath + baseName + "_" + phoneLocale + "." + extension;
                                                        is = getClass().getResourceAsStream(resourcePath);
                                                        if ( is != null )
                                                        {
                                                            return is;
                                                        }
						}
					}
				}
			}
			else {
				// some language is selected: try it
				resourcePath = basePath + baseName + "_" + currentLocale + "." + extension;
				InputStream is = getClass().getResourceAsStream(resourcePath);
				if ( is != null )
				{
					return is;
				}
			}


			///// 3. Take default
			// still not found? take the fallback
			resourcePath = basePath + baseName + "." + extension;
			InputStream is = getClass().getResourceAsStream(resourcePath);
			if ( is == null )
			{
				// e.g. if resources cannot be loaded/found
				failed = true;
				// With no file at all, reset clears the naming fields and later loads fail at
				// once.
				reset();
				return null;
			}
			else {
				return is;
			}
		}


		// Once a path has been resolved, later loads reuse it without searching again.
		return getClass().getResourceAsStream( resourcePath );
	}



	private String readKey( DataInputStream dis ) throws IOException {
		if (reachedEnd)
		{
			return null;
		}

		tmpSB.setLength( 0 );

		int ch = -1;
		// Reading stops on end of stream and also on a zero byte, since read returns 0 for it.
		while ( ( ch = dis.read() ) > 0 ) {

			if (ch == '\n' || ch == SEPARATOR)
			{
				break;
			}

			tmpSB.append( ( char ) ch );
		}

		// A key cut off by end of stream is dropped; a key ended by a zero byte ends the file.
		if (ch == -1)
		{
			reachedEnd = true;
			return null;
		}

		return tmpSB.toString();
	}


	private String readValue(InputStream dis) throws IOException {
		if (reachedEnd)
		{
			return null;
		}

		tmpSB.setLength( 0 );

		int ch = 0;
		while ( ( ch = dis.read() ) > 0 ) {
			if (ch == '\n')
			{
				break;
			}

			// Values are decoded as UTF-8 by hand; only one-, two- and three-byte sequences are
			// accepted.
			int c = ch & 0xFF, c2, c3;

			switch( c >> 4 ) {
				// one byte
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
					tmpSB.append( ( char ) c );
					break;

				// two bytes
				case 12: case 13:
					c2 = readByte(dis);
					if ( ( c2 & 0xC0 ) != 0x80 )
					{
						throw new UTFDataFormatException();
					}
					// E.g. bytes 0xC3 0xA4 give ((0x03 << 6) | 0x24) = 0xE4.
					tmpSB.append( ( char ) ( ( ( c & 0x1F ) << 6 ) | ( c2 & 0x3F ) ) );
					break;

				// three bytes
				case 14:
					c2 = readByte(dis);
					c3 = readByte(dis);
					if ( (c2 & 0xC0) != 0x80 || (c3 & 0xC0) != 0x80 )
					{
						throw new UTFDataFormatException();
					}
					tmpSB.append( ( char ) (((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0)) );
					break;

				default:
					throw new UTFDataFormatException();
			}
		}

		return tmpSB.toString();
	}

	private int readByte(InputStream dis) throws IOException,	UTFDataFormatException {
		int ch = dis.read();
		// A newline or end of stream inside a multi-byte sequence sets reachedEnd and throws,
		// which makes load fail.
		if (ch < 0 || ch == '\n')
		{
			reachedEnd = true;
			throw new UTFDataFormatException();
		}
		return ch;
	}

}
