/*
 * Checks TgPredicateHandle against a StubServer that gets a deals project before starting and is
 * stopped after the class. Extraction from text and from an already deleted file must give the
 * same per-project facts, each with a name, matched string, positions and typed arguments; the
 * second test covers an unknown project and a text with no facts.
 */
package com.tormemex.catcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Predicate fact extraction through TgPredicateHandle against the stand-in.
 */
public class PredicateHandleTest
{
	static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new StubServer();
		server.write("deals.predicates", "Top/Org/Company\tAcme|Globex|Nestlé\nTop/Facts/Deal\t@Company acquired @Company\n");
		server.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	static TgPredicateResult extract(TgPredicateInput input) throws Exception
	{
		return server.predicates().extractPredicates(input);
	}

	@Test
	public void extractPredicatesFromTextOrFileForTwoProjects() throws Exception
	{
		String text = "Señor Bob joined Acme. Acme acquired Globex.\n";
		File file = File.createTempFile("document", ".txt");
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		TgPredicateInput fromText = new TgPredicateInput();
		fromText.setText(text);
		TgPredicateInput fromFile = new TgPredicateInput();
		fromFile.setFile(file);
		// The file is gone before extraction, so setFile must already have read it.
		file.delete();

		TgPredicateInput[] inputs = { fromText, fromFile };
		for (int i = 0; i < inputs.length; i++) {
			inputs[i].setProjectList(new String[] { "business", "deals" });
			TgPredicateResult result = extract(inputs[i]);

			result.setCurrentProject("business");
			assertEquals(2, result.getNbResults());
			assertEquals("Top/Facts/Joined", result.getFactName(0));
			assertEquals("Bob joined Acme", result.getString(0));
			assertEquals("Bob joined Acme", result.getFactMatchStr(0));
			// Start and end are character indices with an inclusive end: the first fact runs from
			// 6 to 20 and the second from 23 to 42, and the getFactChar position getters give the
			// same values.
			assertEquals(6, result.getStart(0));
			assertEquals(20, result.getEnd(0));
			assertEquals(6, result.getFactCharStartPosition(0));
			assertEquals(20, result.getFactCharEndPosition(0));
			assertEquals(2, result.numberOfArgs(0));
			assertEquals("Person", result.getArgType(0, 0));
			assertEquals("Bob", result.getArgString(0, 0));
			assertEquals("Company", result.getArgType(0, 1));
			assertEquals("Acme", result.getArgString(0, 1));
			assertEquals("Top/Facts/Acquired", result.getFactName(1));
			assertEquals("Acme acquired Globex", result.getString(1));
			assertEquals(23, result.getStart(1));
			assertEquals(42, result.getEnd(1));

			result.setCurrentProject("deals");
			assertEquals(1, result.getNbResults());
			assertEquals("Top/Facts/Deal", result.getFactName(0));
			assertEquals("Globex", result.getArgString(0, 1));
		}

		TgPredicateInput deals = new TgPredicateInput();
		deals.setText("Acme acquired Nestlé");
		deals.addToProjectList("deals");
		// The 20-character text ends at 19 although its é takes two bytes, so the end counts
		// characters.
		assertEquals(19, extract(deals).getEnd(0));
	}

	@Test
	public void anUnknownProjectThrowsAndATextWithoutFactsGivesNone() throws Exception
	{
		TgPredicateInput input = new TgPredicateInput();
		input.setText("Bob joined Acme.");
		input.addToProjectList("nowhere");
		try {
			extract(input);
			fail();
		} catch (TgPredicateException e) {
			// An unknown project throws TgPredicateException with this message, while a text
			// without facts gives zero results and no error.
			assertEquals("The project \"nowhere\" is not loaded on the server", e.getMessage());
		}

		input = new TgPredicateInput();
		input.setText("Bob stayed home.");
		assertEquals(0, extract(input).getNbResults());
	}
}
