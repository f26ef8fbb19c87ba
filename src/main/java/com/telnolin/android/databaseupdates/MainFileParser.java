/*
 * Extracts the full-download URL, the diff URL and the remote database version from the text of an
 * update descriptor, which holds a tagged URL section and a tagged version section. The
 * constructor does all the parsing at once: it cuts out both sections, then reads the URLs, then
 * the version. Any missing or malformed piece aborts construction with MainFileParserException. A
 * parser that was built successfully therefore always holds all three values, and getResult
 * packages them into an immutable Result.
 */
package com.telnolin.android.databaseupdates;

/**
 * This final class represents a parser for an ASCII file with the following content:
 * 
 * <pre>
   &lt;url&gt;
     2.0   home  &lt;home url&gt;
     2.0   full  &lt;full database url&gt;
     2.0   diff  &lt;diff url&gt;
   &lt;/url&gt;

   &lt;up&gt;
     2.0   status    0
     2.0   androidvdbudb  97664
     2.0   security.stealth   6
     2.0   security.rescue    6
     2.0   security.spam      6
     2.0   security.parental  6
     2.0   security.mm        6
     2.0   security.keywords  6
   &lt;/up&gt;
 * </pre>
 */
final class MainFileParser {
	private static final String URLS_TAG_NAME = "url";

	private static final String VERSIONS_TAG_NAME = "up";

	private static final String DATABASE_KEY = "androidvdbudb";

	private String fullUrl;

	private String diffUrl;

	/**
	 * -1 marks "not yet found"; setVersion raises an error if the value is still -1 after its
	 * scan.
	 */
	private int databaseVersion = -1;

	MainFileParser(String content) throws MainFileParserException {
		assert content != null;
		// Both sections are extracted before either is parsed, so a missing tag fails before any
		// field is read.
		final String areaUrls = getArea(content, URLS_TAG_NAME);
		final String areaVersion = getArea(content, VERSIONS_TAG_NAME);
		setUrls(areaUrls);
		setVersion(areaVersion);
	}

	private void setUrls(String urlsArea) throws MainFileParserException {
		assert urlsArea != null;
		final String[] lines = urlsArea.split("\n");
		for (String line : lines) {
			// A line counts only when splitting on tabs yields exactly three fields: a leading
			// field, the key and the URL. A later matching line overwrites an earlier one.
			final String[] fields = line.split("\t");
			if (fields.length == 3) {
				if (fields[1].equals("full")) {
					fullUrl = fields[2];
				} else if (fields[1].equals("diff")) {
					diffUrl = fields[2];
				}
			}
		}
		// The full URL is checked first, so when both URLs are absent the message names only the
		// full URL.
		if (fullUrl == null) {
			throw new MainFileParserException("Full URL not found");
		} else if (diffUrl == null) {
			throw new MainFileParserException("Diff URL not found");
		}
	}

	private void setVersion(String versionArea) throws MainFileParserException {
		final String[] lines = versionArea.split("\n");
		for (String line : lines) {
			final String[] fields = line.split("\t");
			// The last line with the database key wins, and a value that is not an integer aborts
			// parsing instead of being skipped.
			if (fields.length == 3 && fields[1].equals(DATABASE_KEY)) {
				try {
					databaseVersion = Integer.valueOf(fields[2]);
				} catch (NumberFormatException e) {
					throw new MainFileParserException(fields[2] + " is not an integer value");
				}
			}
		}
		if (databaseVersion == -1) {
			throw new MainFileParserException("Database version not found");
		}
	}

	private String getArea(String content, String tagName) throws MainFileParserException {
		assert content != null;
		assert tagName != null;
		final String openTag = "<" + tagName + ">";
		final String closeTag = "</" + tagName + ">";
		// Only the first occurrence of each tag is used. For tag "up" and content "a<up>x</up>b",
		// the open tag is at index 1, so contentStart is 5; the close tag is at 6, which gives
		// "x".
		final int openIndex = content.indexOf(openTag);
		if (openIndex == -1) {
			throw new MainFileParserException("Cannot find substring \"" + openTag + "\"");
		}
		final int contentStart = openIndex + openTag.length();
		final int closeIndex = content.indexOf(closeTag);
		if (closeIndex == -1) {
			throw new MainFileParserException("Cannot find substring \"" + closeTag + "\"");
		}
		if (closeIndex < openIndex) {
			throw new MainFileParserException("Malformed update file: \"" + openTag + "\" found after \"" + closeTag + "\"");
		}
		return content.substring(contentStart, closeIndex);
	}

	/**
	 * Valid only on a fully constructed parser; the constructor throws rather than leave a field
	 * unset.
	 */
	Result getResult() {
		assert fullUrl != null;
		assert diffUrl != null;
		assert databaseVersion != -1;
		return new Result(fullUrl, diffUrl, databaseVersion);
	}

	final static class Result {
		private final String fullUrl;

		private final String diffUrl;

		private final int remoteDatabaseVersion;

		private Result(String fullUrl, String diffUrl, int remoteDatabaseVersion) {
			assert fullUrl != null;
			assert diffUrl != null;
			this.fullUrl = fullUrl;
			this.diffUrl = diffUrl;
			this.remoteDatabaseVersion = remoteDatabaseVersion;
		}

		String getFullUrl() {
			assert fullUrl != null;
			return fullUrl;
		}

		String getDiffUrl() {
			assert diffUrl != null;
			return diffUrl;
		}

		int getRemoteDatabaseVersion() {
			return remoteDatabaseVersion;
		}
	}
}
