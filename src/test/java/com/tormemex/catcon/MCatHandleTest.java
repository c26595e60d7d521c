/*
 * Checks TgMCatHandle against a StubServer that gets a weather project before starting and is
 * stopped after the class. A TgMCatQuery carries the document, as a string, a file or a stream,
 * plus options such as match positions, longest match and a relevancy cutoff; query returns
 * categories for every requested project, read after setCurrentProject. The remaining tests cover
 * the full category lists, with and without metadata, and selecting categories by part of their
 * name.
 */
package com.tormemex.catcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Categorization and category lists through TgMCatHandle against the stand-in.
 */
public class MCatHandleTest
{
	static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new StubServer();
		// A path, a tab and |-separated terms; été checks positions after a two-byte character.
		server.write("weather.mcat", "Top/Weather\train|sun|été\n");
		server.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	/**
	 * Only the document text is set, keeping the other settings of the query passed in.
	 */
	static TgMCatQueryResult query(String text, TgMCatQuery query) throws Exception
	{
		query.setDocumentText(text);
		return server.mcat().query(query);
	}

	@Test
	public void queryCategorizesAStringAFileOrAStreamForTwoProjects() throws Exception
	{
		String text = "Señor plays Football and tennis in the rain.";
		File file = File.createTempFile("document", ".txt");
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		TgMCatQuery fromString = new TgMCatQuery();
		fromString.setDocumentText(text);
		TgMCatQuery fromFile = new TgMCatQuery();
		fromFile.setDocumentFile(file);
		// Deleting the file right after setDocumentFile works only because the content is read at
		// that call.
		file.delete();
		TgMCatQuery fromStream = new TgMCatQuery();
		// The stream holds the same UTF-8 bytes as the file, so all three sources must give
		// identical results.
		fromStream.setDocumentText(new ByteArrayInputStream(text.getBytes("UTF-8")));

		TgMCatQuery[] queries = { fromString, fromFile, fromStream };
		for (int i = 0; i < queries.length; i++) {
			queries[i].setProjectList(new String[] { "topics", "weather" });
			queries[i].setGetMatchPositions(true);
			queries[i].setGetOriginalTerms(true);
			TgMCatQueryResult result = server.mcat().query(queries[i]);

			result.setCurrentProject("topics");
			assertEquals(1, result.getNbCategories());
			assertEquals("Top/Sports", result.getCategoryName(0));
			assertEquals(1.0f, result.getCategoryRelevance(0), 1e-6);
			assertTrue(result.getCategoryIsAboveRelCutoff(0));
			assertEquals("sports", result.getCategoryMetaData(0));
			assertEquals("S-1", result.getCategoryUniqueIDMetaData(0));
			assertEquals("Games", result.getCategoryCommentsMetaData(0));
			assertEquals("http://example.org/sports", result.getCategoryRelatedLinksMetaData(0));
			assertEquals("Ann", result.getCategoryAuthorMetaData(0));
			assertEquals("2026-03-01", result.getCategoryCreationDateMetaData(0));
			assertEquals("2026-03-02", result.getCategoryModificationDateMetaData(0));
			assertEquals("COMPLETED", result.getCategoryRuleStatusMetaData(0));
			assertEquals(2, result.getNbMatchesForCategory(0));
			// Character positions are zero-based with an inclusive end: Football runs from 12 to
			// 19. The ASCII variants, 13 and 20, are one higher, matching the extra UTF-8 byte of
			// ñ before the match.
			assertEquals(12, result.getMatchStartPosition(0, 0));
			assertEquals(19, result.getMatchEndPosition(0, 0));
			assertEquals(13, result.getMatchStartPositionASCII(0, 0));
			assertEquals(20, result.getMatchEndPositionASCII(0, 0));
			assertEquals("Football", result.getMatchPhrase(0, 0));
			// The phrase keeps the document's capital letter while the original term is football
			// in lower case.
			assertEquals("football", result.getMatchOriginalTerm(0, 0));
			assertEquals("tennis", result.getMatchPhrase(0, 1));

			result.setCurrentProject("weather");
			assertEquals(1, result.getNbCategories());
			assertEquals("Top/Weather", result.getCategoryName(0));
			assertEquals("rain", result.getMatchPhrase(0, 0));
		}

		// The end is the position of the last character, a multibyte one too.
		TgMCatQuery summer = new TgMCatQuery();
		summer.addToProjectList("weather");
		summer.setGetMatchPositions(true);
		TgMCatQueryResult result = query("Un été", summer);
		// In "Un été" the match runs from 3 to 5, character indices, although é takes two bytes.
		assertEquals(3, result.getMatchStartPosition(0, 0));
		assertEquals(5, result.getMatchEndPosition(0, 0));
	}

	@Test
	public void queryFollowsPositionsLongestMatchCutoffAndItsErrors() throws Exception
	{
		// Without setGetMatchPositions no matches are listed for a category.
		assertEquals(0, query("football", new TgMCatQuery()).getNbMatchesForCategory(0));

		// "table tennis" fits two categories; with longest match only Top/Sports/Indoor, from the
		// longer match, is kept.
		assertEquals(2, query("table tennis", new TgMCatQuery()).getNbCategories());
		TgMCatQuery longest = new TgMCatQuery();
		longest.setUseLongestMatch(true);
		TgMCatQueryResult result = query("table tennis", longest);
		assertEquals(1, result.getNbCategories());
		assertEquals("Top/Sports/Indoor", result.getCategoryName(0));

		TgMCatQuery cutoff = new TgMCatQuery();
		// The cutoff alone only flags the weaker category; setUseRelevancyCutoff(true) removes it
		// and leaves Top/Sports.
		cutoff.setDefaultRelevancyCutoff(0.5f);
		result = query("football tennis apple", cutoff);
		assertEquals(2, result.getNbCategories());
		assertTrue(result.getCategoryIsAboveRelCutoff(0));
		assertFalse(result.getCategoryIsAboveRelCutoff(1));
		cutoff.setUseRelevancyCutoff(true);
		result = query("football tennis apple", cutoff);
		assertEquals(1, result.getNbCategories());
		assertEquals("Top/Sports", result.getCategoryName(0));

		try {
			// Empty text is refused with its own message; for an unknown project only the message
			// ending is checked, so any prefix is allowed.
			query("", new TgMCatQuery());
			fail();
		} catch (TgMCatException e) {
			assertEquals("Empty document text", e.getMessage());
		}
		TgMCatQuery unknown = new TgMCatQuery();
		unknown.addToProjectList("nowhere");
		try {
			query("football", unknown);
			fail();
		} catch (TgMCatException e) {
			assertTrue(e.getMessage().endsWith("The project \"nowhere\" is not loaded on the server"));
		}
	}

	@Test
	public void getAllCategoriesListForTwoProjects() throws Exception
	{
		TgMCatQuery query = new TgMCatQuery();
		query.setProjectList(new String[] { "topics", "weather" });
		TgMCatQueryResult result = server.mcat().getAllCategoriesList(query);

		result.setCurrentProject("topics");
		// The topics list runs from Top/Sports to Top/Business over four entries; weather has only
		// the one written in startServer.
		assertEquals(4, result.getNbCategoriesInCategoryList());
		assertEquals("Top/Sports", result.getCategoryNameInCategoryList(0));
		assertEquals("Top/Business", result.getCategoryNameInCategoryList(3));
		result.setCurrentProject("weather");
		assertEquals(1, result.getNbCategoriesInCategoryList());
		assertEquals("Top/Weather", result.getCategoryNameInCategoryList(0));
	}

	@Test
	public void getAllCategoriesListWithMetadataGivesNamesAndEightValues() throws Exception
	{
		TgMCatQuery query = new TgMCatQuery();
		query.setProjectList(new String[] { "topics", "weather" });
		TgMCatQueryResult result = server.mcat().getAllCategoriesListWithMetadata(query);

		// Each name comes with eight metadata values by index; the written weather category has
		// none, so its values are empty strings.
		result.setCurrentProject("topics");
		assertEquals(4, result.getNbCategoriesInCategoryList());
		assertEquals("Top/Sports/Indoor", result.getCategoryNameWithMetadataInCategoryList(1));
		assertEquals("indoor", result.getCategoryMetaDataInCategoryList(1));
		assertEquals("S-2", result.getCategoryUniqueIDMetaDataInCategoryList(1));
		assertEquals("Played inside", result.getCategoryCommentsMetaDataInCategoryList(1));
		assertEquals("http://example.org/indoor", result.getCategoryRelatedLinksMetaDataInCategoryList(1));
		assertEquals("Ann", result.getCategoryAuthorMetaDataInCategoryList(1));
		assertEquals("2026-03-01", result.getCategoryCreationDateMetaDataInCategoryList(1));
		assertEquals("2026-03-03", result.getCategoryModificationDateMetaDataInCategoryList(1));
		assertEquals("PENDING", result.getCategoryRuleStatusMetaDataInCategoryList(1));
		result.setCurrentProject("weather");
		assertEquals("Top/Weather", result.getCategoryNameWithMetadataInCategoryList(0));
		assertEquals("", result.getCategoryMetaDataInCategoryList(0));
	}

	@Test
	public void getSelectedCategoriesListMatchesAPartWithOrWithoutCase() throws Exception
	{
		// Categories whose name contains the part are kept; the boolean selects case-insensitive
		// matching, so lower-case sports finds both Sports categories only when it is true.
		TgMCatQueryResult result = server.mcat().getSelectedCategoriesList(new TgMCatQuery(), "sports", true);
		assertEquals(2, result.getNbCategoriesInCategoryList());
		assertEquals("Top/Sports", result.getCategoryNameInCategoryList(0));
		assertEquals("Top/Sports/Indoor", result.getCategoryNameInCategoryList(1));

		result = server.mcat().getSelectedCategoriesList(new TgMCatQuery(), "sports", false);
		assertEquals(0, result.getNbCategoriesInCategoryList());
	}

	@Test
	public void getSelectedCategoriesListWithMetadataKeepsTheFullName() throws Exception
	{
		// Respecting case, Indoor still matches, and the returned name is the full path, not the
		// searched part.
		TgMCatQueryResult result = server.mcat().getSelectedCategoriesListWithMetadata(new TgMCatQuery(), "Indoor", false);
		assertEquals(1, result.getNbCategoriesInCategoryList());
		assertEquals("Top/Sports/Indoor", result.getCategoryNameWithMetadataInCategoryList(0));
		assertEquals("S-2", result.getCategoryUniqueIDMetaDataInCategoryList(0));

		result = server.mcat().getSelectedCategoriesListWithMetadata(new TgMCatQuery(), "indoor", true);
		assertEquals(1, result.getNbCategoriesInCategoryList());
		result = server.mcat().getSelectedCategoriesListWithMetadata(new TgMCatQuery(), "indoor", false);
		assertEquals(0, result.getNbCategoriesInCategoryList());
	}
}
