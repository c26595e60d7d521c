/*
 * Checks rules of TgCatConServerHelper and of the input and query classes that hold without any
 * server: escape decoding, format and match type checks, relevancy type, file handle release and
 * line endings of text read from a Reader. Each rule is tried on every class that has it, because
 * the classes do not all react the same way.
 */
package com.tormemex.catcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;

import org.junit.Test;

/**
 * Rules of the helper and of the input classes that need no server.
 */
public class InputRulesTest
{
	@Test
	public void unescapeStringDecodesEscapesAndKeepsTheRest()
	{
		// Backslash escapes for newline, tab, backslash and quote are decoded, and \x with hex
		// digits gives that character, here A.
		assertEquals("a\nb\tc\\d\"e", TgCatConServerHelper.unescapeString("a\\nb\\tc\\\\d\\\"e"));
		assertEquals("A", TgCatConServerHelper.unescapeString("\\x41"));
		// An unknown escape, non-ASCII text and a lone trailing backslash all come back unchanged.
		assertEquals("\\q", TgCatConServerHelper.unescapeString("\\q"));
		assertEquals("café ü", TgCatConServerHelper.unescapeString("café ü"));
		assertEquals("C:\\", TgCatConServerHelper.unescapeString("C:\\"));
	}

	@Test
	public void formatsAreLowerCasedOrRefusedAndEmptyProjectNamesRefused() throws Exception
	{
		TgConceptInput concept = new TgConceptInput();
		concept.setFormat("HTML");
		assertEquals("html", concept.mFormat);
		// A refused format throws and leaves the earlier value html in place.
		try { concept.setFormat("pdf"); fail(); } catch (TgConceptException e) { }
		assertEquals("html", concept.mFormat);

		TgLiTiInput liti = new TgLiTiInput();
		liti.setFormat("HTML");
		assertEquals("html", liti.mFormat);
		try { liti.setFormat("pdf"); fail(); } catch (TgLiTiException e) { }

		TgPredicateInput predicate = new TgPredicateInput();
		predicate.setFormat("HTML");
		assertEquals("html", predicate.mFormat);
		try { predicate.setFormat("pdf"); fail(); } catch (TgPredicateException e) { }

		TgMCatQuery query = new TgMCatQuery();
		try { query.setDocumentFormat("pdf"); fail(); } catch (TgMCatException e) { }
		// A bad document format leaves the default text, and an empty project name is refused
		// before it reaches the list.
		assertEquals("text", query.getDocumentFormat());
		try { query.addToProjectList(""); fail(); } catch (TgMCatException e) { }
		assertEquals(0, query.getProjectList().length);
	}

	@Test
	public void setMatchTypeRefusesOrIgnoresAnUnknownType() throws Exception
	{
		TgConceptInput concept = new TgConceptInput();
		try { concept.setMatchType(5); fail(); } catch (TgConceptException e) { }
		assertEquals(TgConceptInput.MATCH_ALL, concept.getMatchType());

		TgPredicateInput predicate = new TgPredicateInput();
		try { predicate.setMatchType(5); fail(); } catch (TgPredicateException e) { }
		assertEquals(TgPredicateInput.MATCH_ALL, predicate.getMatchType());

		TgLiTiInput liti = new TgLiTiInput();
		// Unlike the other two classes, TgLiTiInput ignores an unknown match type without throwing
		// and keeps the last valid one.
		liti.setMatchType(2);
		liti.setMatchType(5);
		assertEquals(2, liti.getMatchType());
	}

	@Test
	public void setRelevancyTypeKeepsZoneApartFromFrequency()
	{
		TgConceptInput concept = new TgConceptInput();
		concept.setRelevancyType(TgConceptInput.RELEVANCY_ZONE);
		assertEquals(2, concept.getRelevancyType());

		TgPredicateInput predicate = new TgPredicateInput();
		predicate.setRelevancyType(TgPredicateInput.RELEVANCY_ZONE);
		assertEquals(2, predicate.getRelevancyType());
	}

	@Test
	public void setFileClosesTheFileItReads() throws Exception
	{
		File file = File.createTempFile("document", ".txt");
		// Entries of /proc/self/fd are counted before and after, so a descriptor left open by
		// setFile changes the count; this needs a system exposing that directory, as Linux does.
		File descriptors = new File("/proc/self/fd");
		try {
			int open = descriptors.list().length;
			new TgConceptInput().setFile(file);
			new TgLiTiInput().setFile(file);
			assertEquals(open, descriptors.list().length);
		} finally {
			file.delete();
		}
	}

	@Test
	public void setTextFromAReaderEndsEveryLineWithNewline() throws Exception
	{
		TgConceptInput concept = new TgConceptInput();
		// Reading from a Reader turns \r\n into \n and ends the last line with \n as well, so
		// "a\r\nb" becomes "a\nb\n".
		concept.setText(new StringReader("a\r\nb"));
		assertEquals("a\nb\n", concept.getText());

		TgLiTiInput liti = new TgLiTiInput();
		liti.setText(new StringReader("a\r\nb"));
		assertEquals("a\nb\n", liti.getText());

		TgPredicateInput predicate = new TgPredicateInput();
		predicate.setText(new StringReader("a\r\nb"));
		assertEquals("a\nb\n", predicate.getText());
	}
}
