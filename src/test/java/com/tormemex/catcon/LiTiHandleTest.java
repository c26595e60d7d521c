/*
 * Checks TgLiTiHandle against a StubServer that gets a staff project before starting and is
 * stopped after the class. ExtractLITIFacts returns facts with typed arguments and concepts side
 * by side for each project, and the tests read them after choosing a project with
 * setCurrentProject; the concept and fact lists are checked the same way. In the written project a
 * fact names a concept with @ followed by its name, and the matched concept becomes the fact's
 * argument.
 */
package com.tormemex.catcon;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LITI fact and concept extraction and the LiTi lists through TgLiTiHandle against the stand-in.
 */
public class LiTiHandleTest
{
	static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new StubServer();
		server.write("staff.liti", "Top/People/Staff\tAlice|Carol|José\nTop/Facts/Left\t@Staff left\n");
		server.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	/**
	 * Only the text is replaced, so settings already on the input apply to the extraction.
	 */
	static TgLiTiResult extract(String text, TgLiTiInput input) throws Exception
	{
		input.setText(text);
		return server.liti().ExtractLITIFacts(input);
	}

	@Test
	public void extractLitiFactsAndConceptsForTwoProjects() throws Exception
	{
		TgLiTiInput input = new TgLiTiInput();
		input.setProjectList(new String[] { "people", "staff" });
		input.setUseCanonicalLabel(true);
		input.setGetOriginalTerms(true);
		// setUseCanonicalLabel fills getConceptCanonicalForm where a concept has one, so the
		// company match gets a longer form and the person match an empty string;
		// setGetOriginalTerms fills the original term.
		TgLiTiResult result = extract("Señor Bob Smith joined Acme Corp. Alice left.", input);

		result.setCurrentProject("people");
		assertEquals(1, result.getNbFactsResults());
		assertEquals("JoinedCompany", result.getTypeMatchedFact(0));
		assertEquals("Top/Facts/JoinedCompany", result.getTypePathMatchedFact(0));
		assertEquals("Bob Smith joined Acme Corp", result.getStringMatchedFact(0));
		assertEquals("Bob Smith joined Acme Corp", result.getConcordanceMatchedFact(0));
		// Positions are character indices with an inclusive end: after "Señor " the fact starts at
		// 6 and its 26 characters end at 31, ñ counting as one.
		assertEquals(6, result.getFactStart(0));
		assertEquals(31, result.getFactEnd(0));
		assertEquals(2, result.getNbArgsMatchedFact(0));
		assertEquals("Person", result.getArgTypeMatchedFact(0, 0));
		assertEquals("Bob Smith", result.getArgStrMatchedFact(0, 0));
		assertEquals("Company", result.getArgTypeMatchedFact(0, 1));
		assertEquals("Acme Corp", result.getArgStrMatchedFact(0, 1));

		assertEquals(3, result.getNbConceptsResults());
		assertEquals("Person", result.getConceptType(0));
		assertEquals("Top/People/Person", result.getConceptTypePath(0));
		assertEquals("Bob Smith", result.getConceptMatchString(0));
		assertEquals("Bob Smith", result.getConceptInfo(0));
		assertEquals(6, result.getConceptStart(0));
		assertEquals(14, result.getConceptEnd(0));
		assertEquals("", result.getConceptCanonicalForm(0));
		assertEquals("Acme Corp", result.getConceptMatchString(1));
		assertEquals("Acme Corporation", result.getConceptCanonicalForm(1));
		assertEquals("Acme Corp", result.getConceptOriginalTerm(1));
		assertEquals("Alice", result.getConceptMatchString(2));

		result.setCurrentProject("staff");
		assertEquals(1, result.getNbFactsResults());
		assertEquals("Left", result.getTypeMatchedFact(0));
		assertEquals("Alice left", result.getStringMatchedFact(0));
		assertEquals("Staff", result.getArgTypeMatchedFact(0, 0));
		assertEquals("Alice", result.getArgStrMatchedFact(0, 0));
		assertEquals(1, result.getNbConceptsResults());
		assertEquals("Top/People/Staff", result.getConceptTypePath(0));

		TgLiTiInput staff = new TgLiTiInput();
		staff.addToProjectList("staff");
		// The four-character name with é ends at 3, the index of its last character.
		assertEquals(3, extract("José left", staff).getConceptEnd(0));
	}

	@Test
	public void extractionFollowsConcordanceDuplicatesAndMatchType() throws Exception
	{
		String text = "Yesterday Bob joined Acme in Paris.";
		TgLiTiInput input = new TgLiTiInput();
		// Concordance adds context around the fact: one word gives "Yesterday" before and "in"
		// after; three characters give "ay " and " in"; turning it off leaves an empty string.
		input.setNBWordConcordance(1);
		assertEquals("Yesterday Bob joined Acme in", extract(text, input).getConcordanceMatchedFact(0));
		input = new TgLiTiInput();
		input.setNBCharConcordance(3);
		assertEquals("ay Bob joined Acme in", extract(text, input).getConcordanceMatchedFact(0));
		input.setWithConcordance(false);
		assertEquals("", extract(text, input).getConcordanceMatchedFact(0));

		String twice = "Bob joined Acme. bob joined ACME.";
		// The two facts differ only in letter case; setRemoveDuplicates(true) keeps one of them.
		assertEquals(2, extract(twice, new TgLiTiInput()).getNbFactsResults());
		input = new TgLiTiInput();
		input.setRemoveDuplicates(true);
		assertEquals(1, extract(twice, input).getNbFactsResults());

		// Longest match is the default, so the two-word name is one concept;
		// setLongestMatchType(false) yields only its first word.
		TgLiTiResult result = extract("Bob Smith", new TgLiTiInput());
		assertEquals(1, result.getNbConceptsResults());
		assertEquals("Bob Smith", result.getConceptMatchString(0));
		input = new TgLiTiInput();
		input.setLongestMatchType(false);
		result = extract("Bob Smith", input);
		assertEquals(1, result.getNbConceptsResults());
		assertEquals("Bob", result.getConceptMatchString(0));
	}

	@Test
	public void getAllConceptsListForTwoProjects() throws Exception
	{
		TgLiTiInput input = new TgLiTiInput();
		input.setProjectList(new String[] { "people", "staff" });
		TgLiTiResult result = server.liti().getAllConceptsList(input);

		result.setCurrentProject("people");
		// staff holds only the concept written in startServer, while people has two.
		assertEquals(2, result.getNbConceptsInConceptList());
		assertEquals("Top/People/Person", result.getConceptNameInConceptList(0));
		assertEquals("Top/Org/Company", result.getConceptNameInConceptList(1));
		result.setCurrentProject("staff");
		assertEquals(1, result.getNbConceptsInConceptList());
		assertEquals("Top/People/Staff", result.getConceptNameInConceptList(0));
	}

	@Test
	public void getAllFactsListForTwoProjects() throws Exception
	{
		TgLiTiInput input = new TgLiTiInput();
		input.setProjectList(new String[] { "people", "staff" });
		TgLiTiResult result = server.liti().getAllFactsList(input);

		result.setCurrentProject("people");
		// Each project lists one fact path, so Left comes from the written staff project.
		assertEquals(1, result.getNbFactsInFactsList());
		assertEquals("Top/Facts/JoinedCompany", result.getFactNameInFactsList(0));
		result.setCurrentProject("staff");
		assertEquals(1, result.getNbFactsInFactsList());
		assertEquals("Top/Facts/Left", result.getFactNameInFactsList(0));
	}
}
