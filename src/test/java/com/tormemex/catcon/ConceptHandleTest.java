/*
 * Checks TgConceptHandle against a StubServer started once for the class: startServer writes a
 * places project and starts it, every test reaches the handle through server.concepts(), and
 * stopServer shuts it down after the last test. The tests cover extraction from text and from a
 * file over two projects at once, the input switches that filter or reshape results, and the plain
 * and metadata concept lists. Results for several projects come back together and are read one
 * project at a time after setCurrentProject.
 */
package com.tormemex.catcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Concept extraction and concept lists through TgConceptHandle against the stand-in.
 */
public class ConceptHandleTest
{
	static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new StubServer();
		// Each line is a concept path, a tab, and terms separated by |; the accented city name is
		// there to check that positions count characters.
		server.write("places.concepts", "Top/Place/City\tNYC|Paris|Bogotá\nTop/Place/Country\tFrance\n");
		server.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	/**
	 * Only the text is replaced, so settings already on the input, such as a project list or
	 * cutoff, still apply.
	 */
	static TgConceptResult extract(String text, TgConceptInput input) throws Exception
	{
		input.setText(text);
		return server.concepts().extractConcepts(input);
	}

	@Test
	public void extractConceptsFromTextOrFileForTwoProjects() throws Exception
	{
		String text = "Un café, an apple and NYC.\n";
		File file = File.createTempFile("document", ".txt");
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		TgConceptInput fromText = new TgConceptInput();
		fromText.setText(text);
		TgConceptInput fromFile = new TgConceptInput();
		fromFile.setFile(file);
		// The file is deleted before the request, so the file case passes only because setFile
		// reads the content at once.
		file.delete();

		TgConceptInput[] inputs = { fromText, fromFile };
		for (int i = 0; i < inputs.length; i++) {
			inputs[i].setProjectList(new String[] { "food", "places" });
			inputs[i].setGetOriginalTerms(true);
			TgConceptResult result = server.concepts().extractConcepts(inputs[i]);

			// setCurrentProject chooses which project the getters read; the same NYC match has
			// info "New York City" in food but "NYC" in places, so results are kept per project.
			result.setCurrentProject("food");
			assertEquals(2, result.getNbResults());
			assertEquals("Fruit", result.getType(0));
			assertEquals("Top/Food/Fruit", result.getTypePath(0));
			assertEquals("apple", result.getInfo(0));
			assertEquals("apple", result.getString(0));
			// Positions are zero-based character indices with an inclusive end: in "Un café, an
			// apple and NYC." apple runs from 12 to 16, é counting as one character, and NYC
			// starts at 22.
			assertEquals(12, result.getStart(0));
			assertEquals(16, result.getEnd(0));
			assertEquals(0.5f, result.getRelevance(0), 1e-6);
			assertTrue(result.getIsAboveRelCutoff(0));
			assertEquals("apple", result.getOriginalTerm(0));
			assertEquals("fruit", result.getConceptMetaData(0));
			assertEquals("F-1", result.getConceptUniqueIDMetaData(0));
			assertEquals("Sweet food", result.getConceptCommentsMetaData(0));
			assertEquals("http://example.org/fruit", result.getConceptRelatedLinksMetaData(0));
			assertEquals("Ann", result.getConceptAuthorMetaData(0));
			assertEquals("2026-01-01", result.getConceptCreationDateMetaData(0));
			assertEquals("2026-02-01", result.getConceptModificationDateMetaData(0));
			assertEquals("COMPLETED", result.getConceptRuleStatusMetaData(0));
			assertEquals("City", result.getType(1));
			assertEquals("New York City", result.getInfo(1));
			assertEquals("NYC", result.getString(1));
			assertEquals(22, result.getStart(1));
			assertEquals("NYC", result.getOriginalTerm(1));

			result.setCurrentProject("places");
			assertEquals(1, result.getNbResults());
			assertEquals("Top/Place/City", result.getTypePath(0));
			assertEquals("NYC", result.getInfo(0));
			assertEquals("NYC", result.getString(0));
		}

		TgConceptInput places = new TgConceptInput();
		places.addToProjectList("places");
		// The six-character name ends at 5, the index of its last character rather than a UTF-8
		// byte count.
		assertEquals(5, extract("Bogotá", places).getEnd(0));
	}

	@Test
	public void extractionFollowsActivationMatchTypeCutoffAndFormat() throws Exception
	{
		TgConceptInput input = new TgConceptInput();
		// With every concept off and only Coffee on, apple is dropped; getOriginalTerm gives an
		// empty string because original terms were not requested here.
		input.activateAllConcepts(false);
		input.activateConcept("Coffee", true);
		TgConceptResult result = extract("an apple and an espresso", input);
		assertEquals(1, result.getNbResults());
		assertEquals("espresso", result.getString(0));
		assertEquals("", result.getOriginalTerm(0));

		input = new TgConceptInput();
		// Turning off the Food subtree removes both fruit and vegetable matches, leaving only
		// Coffee.
		input.activateConceptSubtree("Food", false);
		result = extract("apple, carrot, espresso", input);
		assertEquals(1, result.getNbResults());
		assertEquals("Coffee", result.getType(0));

		// By default "a green apple" yields two overlapping matches; MATCH_LONGEST keeps only the
		// longer one.
		assertEquals(2, extract("a green apple", new TgConceptInput()).getNbResults());
		input = new TgConceptInput();
		input.setMatchType(TgConceptInput.MATCH_LONGEST);
		result = extract("a green apple", input);
		assertEquals(1, result.getNbResults());
		assertEquals("green apple", result.getString(0));

		input = new TgConceptInput();
		// The cutoff alone only flags results: all three stay and the carrot match is below it.
		// Enabling setUseRelevancyCutoff drops that match, leaving the two apple results.
		input.setDefaultRelevancyCutoff(0.5f);
		result = extract("apple apple carrot", input);
		assertEquals(3, result.getNbResults());
		assertTrue(result.getIsAboveRelCutoff(0));
		assertFalse(result.getIsAboveRelCutoff(2));
		input.setUseRelevancyCutoff(true);
		result = extract("apple apple carrot", input);
		assertEquals(2, result.getNbResults());
		assertEquals("Fruit", result.getType(1));

		String html = "<b title=\"carrot\">apple</b>";
		// As plain text the attribute value carrot is matched too; with format html only the
		// element text is.
		assertEquals(2, extract(html, new TgConceptInput()).getNbResults());
		input = new TgConceptInput();
		input.setFormat("html");
		result = extract(html, input);
		assertEquals(1, result.getNbResults());
		assertEquals("apple", result.getString(0));

		input = new TgConceptInput();
		input.addToProjectList("nowhere");
		try {
			extract("apple", input);
			fail();
		} catch (TgConceptException e) {
			assertEquals("The project \"nowhere\" is not loaded on the server", e.getMessage());
		}
	}

	@Test
	public void getAllConceptsListForTwoProjects() throws Exception
	{
		TgConceptInput input = new TgConceptInput();
		input.setProjectList(new String[] { "food", "places" });
		TgConceptResult result = server.concepts().getAllConceptsList(input);

		result.setCurrentProject("food");
		// The food list has four concepts, the last being Top/Place/City; places has exactly the
		// two written in startServer.
		assertEquals(4, result.getNbConceptsInConceptList());
		assertEquals("Top/Food/Fruit", result.getConceptNameInConceptList(0));
		assertEquals("Top/Place/City", result.getConceptNameInConceptList(3));
		result.setCurrentProject("places");
		assertEquals(2, result.getNbConceptsInConceptList());
		assertEquals("Top/Place/Country", result.getConceptNameInConceptList(1));
	}

	@Test
	public void getAllConceptsListWithMetadataGivesNamesAndEightValues() throws Exception
	{
		TgConceptInput input = new TgConceptInput();
		input.setProjectList(new String[] { "food", "places" });
		TgConceptResult result = server.concepts().getAllConceptsListWithMetadata(input);

		// Each name comes with eight metadata values read by the same index; a concept without
		// metadata, such as Coffee in food or City in places, gives empty strings.
		result.setCurrentProject("food");
		assertEquals(4, result.getNbConceptsInConceptList());
		assertEquals("Top/Food/Vegetable", result.getConceptNameWithMetadataInConceptList(1));
		assertEquals("vegetable", result.getConceptMetaDataInConceptList(1));
		assertEquals("V-1", result.getConceptUniqueIDMetaDataInConceptList(1));
		assertEquals("Roots and stems", result.getConceptCommentsMetaDataInConceptList(1));
		assertEquals("http://example.org/vegetable", result.getConceptRelatedLinksMetaDataInConceptList(1));
		assertEquals("Bob", result.getConceptAuthorMetaDataInConceptList(1));
		assertEquals("2026-01-02", result.getConceptCreationDateMetaDataInConceptList(1));
		assertEquals("2026-02-02", result.getConceptModificationDateMetaDataInConceptList(1));
		assertEquals("PENDING", result.getConceptRuleStatusMetaDataInConceptList(1));
		assertEquals("Top/Drink/Coffee", result.getConceptNameWithMetadataInConceptList(2));
		assertEquals("", result.getConceptMetaDataInConceptList(2));

		result.setCurrentProject("places");
		assertEquals(2, result.getNbConceptsInConceptList());
		assertEquals("Top/Place/City", result.getConceptNameWithMetadataInConceptList(0));
		assertEquals("", result.getConceptAuthorMetaDataInConceptList(0));
	}
}
