/*
 * Exercises the four catcon handles (concepts, LiTi, MCat, predicates) against one CatConServer
 * process that StubServer starts before the first test and stops after the last. Each test asks
 * the shared server for new handles, so no connection state carries from one test to the next. The
 * served folder is shared, though: the server rebuilds its project lists from the whole folder on
 * every reload. Tests that add or break project files therefore restore them in finally and
 * reload. The tests cover project listing, failover across a semicolon-separated server list, the
 * protocol version in the banner, reload errors, uploads and term lookup.
 */
package com.tormemex.catcon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sessions with the stand-in through the four handles: project lists, failover, protocol
 * version, reload, upload and term lookup.
 */
public class ServerSessionTest
{
	/**
	 * One server process for the whole class; every test must leave its folder as it found it.
	 */
	static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new StubServer().start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	@Test
	public void eachHandleListsTheProjectsOfItsKind() throws Exception
	{
		TgConceptHandle concepts = server.concepts();
		assertArrayEquals(new String[] { "food" }, concepts.getAllProjectsList());
		assertEquals(1, concepts.nbConcepts());
		assertEquals("food", concepts.getStrConcepts(0));

		TgLiTiHandle liti = server.liti();
		assertArrayEquals(new String[] { "people" }, liti.getAllProjectsList());
		assertEquals(1, liti.nbLiTis());
		assertEquals("people", liti.getStrLiTi(0));

		assertArrayEquals(new String[] { "topics" }, server.mcat().getAllProjectsList());

		TgPredicateHandle predicates = server.predicates();
		assertArrayEquals(new String[] { "business" }, predicates.getAllProjectsList());
		assertEquals(1, predicates.nbPredicates());
		assertEquals("business", predicates.getStrPredicates(0));
	}

	@Test
	public void aServerListFailsOverAndThrowsWhenNoServerAnswers() throws Exception
	{
		// Binds a free port and closes it at once, giving an address where connecting is refused
		// unless another program takes the port in the meantime.
		ServerSocket free = new ServerSocket(0);
		String closed = "localhost:" + free.getLocalPort();
		free.close();

		// Each call starts at the next server in the list, so one of the two starts at the closed one.
		TgConceptHandle handle = new TgConceptHandle();
		handle.setConfig(closed + ";" + server.address(), false, 5000);
		assertArrayEquals(new String[] { "food" }, handle.getAllProjectsList());
		assertArrayEquals(new String[] { "food" }, handle.getAllProjectsList());

		// With only the closed address in its list, the handle has nowhere to fail over to and is
		// expected to throw this message.
		TgConceptHandle none = new TgConceptHandle();
		none.setConfig(closed, false, 5000);
		try {
			none.getAllProjectsList();
			fail();
		} catch (TgConceptException e) {
			assertEquals("Couldn't connect to any servers", e.getMessage());
		}

		// A server that takes the connection but never sends its banner fails every call, not
		// only the first.
		ServerSocket silent = new ServerSocket(0);
		String mute = "localhost:" + silent.getLocalPort();
		TgConceptHandle concepts = new TgConceptHandle();
		concepts.setConfig(mute, false, 200);
		TgLiTiHandle liti = new TgLiTiHandle();
		liti.setConfig(mute, false, 200);
		TgMCatHandle mcat = new TgMCatHandle();
		mcat.addServer("localhost", silent.getLocalPort());
		mcat.setTimeout(200);
		TgPredicateHandle predicates = new TgPredicateHandle();
		predicates.setConfig(mute, false, 200);
		try {
			// Two rounds, so a handle that stays in a broken state after its first failure would
			// be caught on the second call.
			for (int i = 0; i < 2; i++) {
				try { concepts.getAllProjectsList(); fail(); } catch (TgConceptException e) { }
				try { liti.getAllProjectsList(); fail(); } catch (TgLiTiException e) { }
				try { mcat.getAllProjectsList(); fail(); } catch (TgMCatException e) { }
				try { predicates.getAllProjectsList(); fail(); } catch (TgPredicateException e) { }
			}
		} finally {
			// Closed in finally so the port is released even when an assertion fails.
			silent.close();
		}
	}

	@Test
	public void everyHandleReadsProtocolVersion316() throws Exception
	{
		// The server sends "Protocol version 3.16" in its banner on every connection, so each
		// handle should parse 3 and 16 from it.
		assertEquals(3, server.concepts().getProtocolVersionMajor());
		assertEquals(16, server.concepts().getProtocolVersionMinor());
		assertEquals(3, server.liti().getProtocolVersionMajor());
		assertEquals(16, server.liti().getProtocolVersionMinor());
		assertEquals(3, server.mcat().getProtocolVersionMajor());
		assertEquals(16, server.mcat().getProtocolVersionMinor());
		assertEquals(3, server.predicates().getProtocolVersionMajor());
		assertEquals(16, server.predicates().getProtocolVersionMinor());
	}

	@Test
	public void reloadReturnsOneAndReportsAnInvalidProjectFile() throws Exception
	{
		assertEquals(1, server.concepts().reloadAllProjects());
		assertEquals(1, server.liti().reloadAllProjects());
		assertEquals(1, server.mcat().reloadAllProjects());
		assertEquals(1, server.predicates().reloadAllProjects());

		// Appending a line with no tab makes people.liti fail to parse. A reload reads every
		// kind's files in one pass and adds any file's error to the asking connection's errors. So
		// all four handles report the same LiTi error, not only the LiTi handle.
		File file = new File(server.folder, "people.liti");
		byte[] valid = Files.readAllBytes(file.toPath());
		server.write("people.liti", new String(valid, "UTF-8") + "a line with no tab\n");
		try {
			try {
				server.concepts().reloadAllProjects();
				fail();
			} catch (TgCatConServerErrorException e) {
				assertEquals("people.liti line 5: no TAB\n", e.getMessage());
			}
			try {
				server.liti().reloadAllProjects();
				fail();
			} catch (TgCatConServerErrorException e) {
				assertEquals("people.liti line 5: no TAB\n", e.getMessage());
			}
			try {
				server.mcat().reloadAllProjects();
				fail();
			} catch (TgCatConServerErrorException e) {
				assertEquals("people.liti line 5: no TAB\n", e.getMessage());
			}
			try {
				server.predicates().reloadAllProjects();
				fail();
			} catch (TgCatConServerErrorException e) {
				assertEquals("people.liti line 5: no TAB\n", e.getMessage());
			}
		} finally {
			// Puts back the original bytes and reloads through one handle; the reload is global,
			// so people.liti is served again for the later tests.
			Files.write(file.toPath(), valid);
			server.concepts().reloadAllProjects();
		}

		// On a kept connection, a query after a reload reads its own reply.
		TgMCatHandle kept = server.mcat();
		kept.setKeepConnection(true);
		TgMCatQuery query = new TgMCatQuery();
		query.setDocumentText("football");
		// Run once before and once after the reload on the same connection, so a leftover reply
		// from the reload would show up as a wrong result for the second query.
		assertEquals(1, kept.query(query).getNbCategories());
		assertEquals(1, kept.reloadAllProjects());
		assertEquals(1, kept.query(query).getNbCategories());
	}

	@Test
	public void anUploadedProjectIsListedByANewHandle() throws Exception
	{
		File project = File.createTempFile("project", ".txt");
		// One entry: path Top/Tea with the terms "green tea" and "oolong", separated by a bar.
		Files.write(project.toPath(), "Top/Tea\tgreen tea|oolong\n".getBytes("UTF-8"));
		try {
			server.concepts().uploadProjectToServer(project, "uploaded", "a description", "uploaded.file");
			assertTrue(Arrays.asList(server.concepts().getAllProjectsList()).contains("uploaded"));

			server.liti().uploadProjectToServer(project, "uploaded", "a type", "Top/Uploaded");
			assertTrue(Arrays.asList(server.liti().getAllProjectsList()).contains("uploaded"));

			server.mcat().uploadProjectToServer(project, "uploaded", "Top/Uploaded", "a format");
			assertTrue(Arrays.asList(server.mcat().getAllProjectsList()).contains("uploaded"));

			// The upload ends the session, so a kept connection is opened again for the next call.
			TgConceptHandle concepts = server.concepts();
			concepts.setKeepConnection(true);
			concepts.uploadProjectToServer(project, "uploaded", "a description", "uploaded.file");
			// A reload that returns 1 right after the upload shows that the kept connection still
			// works for the next call.
			assertEquals(1, concepts.reloadAllProjects());
			TgLiTiHandle liti = server.liti();
			liti.setKeepConnection(true);
			liti.uploadProjectToServer(project, "uploaded", "a type", "Top/Uploaded");
			assertEquals(1, liti.reloadAllProjects());
			TgMCatHandle mcat = server.mcat();
			mcat.setKeepConnection(true);
			mcat.uploadProjectToServer(project, "uploaded", "Top/Uploaded", "a format");
			assertEquals(1, mcat.reloadAllProjects());
		} finally {
			project.delete();
			// The server saves each accepted upload in its folder as the project name plus the
			// kind's extension. Deleting these files and reloading keeps the project lists of
			// later tests unchanged.
			new File(server.folder, "uploaded.concepts").delete();
			new File(server.folder, "uploaded.liti").delete();
			new File(server.folder, "uploaded.mcat").delete();
			server.concepts().reloadAllProjects();
		}
	}

	@Test
	public void anUploadWithALineWithoutTabThrowsAndIsNotListed() throws Exception
	{
		File project = File.createTempFile("project", ".txt");
		Files.write(project.toPath(), "Top/Tea\tgreen tea\nno tab here\n".getBytes("UTF-8"));
		try {
			try {
				server.concepts().uploadProjectToServer(project, "broken", "a description", "broken.file");
				fail();
			} catch (TgCatConServerErrorException e) {
				assertEquals("broken.concepts line 2: no TAB\n", e.getMessage());
			}
			// The server parses an upload before writing it to the folder, so a rejected upload
			// leaves no file and the project is not listed.
			assertFalse(Arrays.asList(server.concepts().getAllProjectsList()).contains("broken"));

			try {
				server.liti().uploadProjectToServer(project, "broken", "a type", "Top/Broken");
				fail();
			} catch (TgCatConServerErrorException e) {
				assertEquals("broken.liti line 2: no TAB\n", e.getMessage());
			}
			assertFalse(Arrays.asList(server.liti().getAllProjectsList()).contains("broken"));

			try {
				server.mcat().uploadProjectToServer(project, "broken", "Top/Broken", "a format");
				fail();
			} catch (TgCatConServerErrorException e) {
				assertEquals("broken.mcat line 2: no TAB\n", e.getMessage());
			}
			assertFalse(Arrays.asList(server.mcat().getAllProjectsList()).contains("broken"));
		} finally {
			project.delete();
		}
	}

	@Test
	public void lookupTermRecordGivesProjectAndPathOrAnEmptyLine() throws Exception
	{
		// The server searches the kinds in the order concepts, LiTi, MCat, predicates and, within
		// each kind, the projects sorted by name. It joins each hit as project:path with "; ".
		// That order gives people, topics, business for "acme", whichever handle asks. A term
		// found nowhere gives an empty line.
		assertEquals("food:Top/Food/Vegetable", server.concepts().lookupTermRecord("Carrot"));
		assertEquals("people:Top/Org/Company; topics:Top/Business; business:Top/Org/Company",
				server.predicates().lookupTermRecord("acme"));
		assertEquals("", server.concepts().lookupTermRecord("quince"));
		assertEquals("", server.predicates().lookupTermRecord("quince"));
	}
}
