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

	static TgConceptHandle concepts() throws Exception
	{
		TgConceptHandle handle = new TgConceptHandle();
		handle.setConfig(server.address(), false, 5000);
		return handle;
	}

	static TgLiTiHandle liti() throws Exception
	{
		TgLiTiHandle handle = new TgLiTiHandle();
		handle.setConfig(server.address(), false, 5000);
		return handle;
	}

	static TgMCatHandle mcat()
	{
		TgMCatHandle handle = new TgMCatHandle();
		handle.addServer("localhost", server.port);
		handle.setTimeout(5000);
		return handle;
	}

	static TgPredicateHandle predicates() throws Exception
	{
		TgPredicateHandle handle = new TgPredicateHandle();
		handle.setConfig(server.address(), false, 5000);
		return handle;
	}

	@Test
	public void eachHandleListsTheProjectsOfItsKind() throws Exception
	{
		TgConceptHandle concepts = concepts();
		assertArrayEquals(new String[] { "food" }, concepts.getAllProjectsList());
		assertEquals(1, concepts.nbConcepts());
		assertEquals("food", concepts.getStrConcepts(0));

		TgLiTiHandle liti = liti();
		assertArrayEquals(new String[] { "people" }, liti.getAllProjectsList());
		assertEquals(1, liti.nbLiTis());
		assertEquals("people", liti.getStrLiTi(0));

		assertArrayEquals(new String[] { "topics" }, mcat().getAllProjectsList());

		TgPredicateHandle predicates = predicates();
		assertArrayEquals(new String[] { "business" }, predicates.getAllProjectsList());
		assertEquals(1, predicates.nbPredicates());
		assertEquals("business", predicates.getStrPredicates(0));
	}

	@Test
	public void aServerListFailsOverAndThrowsWhenNoServerAnswers() throws Exception
	{
		ServerSocket free = new ServerSocket(0);
		String closed = "localhost:" + free.getLocalPort();
		free.close();

		// Each call starts at the next server in the list, so one of the two starts at the closed one.
		TgConceptHandle handle = new TgConceptHandle();
		handle.setConfig(closed + ";" + server.address(), false, 5000);
		assertArrayEquals(new String[] { "food" }, handle.getAllProjectsList());
		assertArrayEquals(new String[] { "food" }, handle.getAllProjectsList());

		TgConceptHandle none = new TgConceptHandle();
		none.setConfig(closed, false, 5000);
		try {
			none.getAllProjectsList();
			fail();
		} catch (TgConceptException e) {
			assertEquals("Couldn't connect to any servers", e.getMessage());
		}
	}

	@Test
	public void everyHandleReadsProtocolVersion316() throws Exception
	{
		assertEquals(3, concepts().getProtocolVersionMajor());
		assertEquals(16, concepts().getProtocolVersionMinor());
		assertEquals(3, liti().getProtocolVersionMajor());
		assertEquals(16, liti().getProtocolVersionMinor());
		assertEquals(3, mcat().getProtocolVersionMajor());
		assertEquals(16, mcat().getProtocolVersionMinor());
		assertEquals(3, predicates().getProtocolVersionMajor());
		assertEquals(16, predicates().getProtocolVersionMinor());
	}

	@Test
	public void reloadReturnsOneAndReportsAnInvalidProjectFile() throws Exception
	{
		assertEquals(1, concepts().reloadAllProjects());
		assertEquals(1, liti().reloadAllProjects());
		assertEquals(1, mcat().reloadAllProjects());
		assertEquals(1, predicates().reloadAllProjects());

		File file = new File(server.folder, "people.liti");
		byte[] valid = Files.readAllBytes(file.toPath());
		server.write("people.liti", new String(valid, "UTF-8") + "a line with no tab\n");
		try {
			try {
				concepts().reloadAllProjects();
				fail();
			} catch (TgCatConServerErrorException e) {
				assertEquals("people.liti line 5: no TAB\n", e.getMessage());
			}
			try {
				liti().reloadAllProjects();
				fail();
			} catch (TgCatConServerErrorException e) {
				assertEquals("people.liti line 5: no TAB\n", e.getMessage());
			}
			try {
				predicates().reloadAllProjects();
				fail();
			} catch (TgCatConServerErrorException e) {
				assertEquals("people.liti line 5: no TAB\n", e.getMessage());
			}
		} finally {
			Files.write(file.toPath(), valid);
			concepts().reloadAllProjects();
		}
	}

	@Test
	public void anUploadedProjectIsListedByANewHandle() throws Exception
	{
		File project = File.createTempFile("project", ".txt");
		Files.write(project.toPath(), "Top/Tea\tgreen tea|oolong\n".getBytes("UTF-8"));
		try {
			concepts().uploadProjectToServer(project, "uploaded", "a description", "uploaded.file");
			assertTrue(Arrays.asList(concepts().getAllProjectsList()).contains("uploaded"));

			liti().uploadProjectToServer(project, "uploaded", "a type", "Top/Uploaded");
			assertTrue(Arrays.asList(liti().getAllProjectsList()).contains("uploaded"));

			mcat().uploadProjectToServer(project, "uploaded", "Top/Uploaded", "a format");
			assertTrue(Arrays.asList(mcat().getAllProjectsList()).contains("uploaded"));
		} finally {
			project.delete();
			new File(server.folder, "uploaded.concepts").delete();
			new File(server.folder, "uploaded.liti").delete();
			new File(server.folder, "uploaded.mcat").delete();
			concepts().reloadAllProjects();
		}
	}

	@Test
	public void anUploadWithALineWithoutTabThrowsAndIsNotListed() throws Exception
	{
		File project = File.createTempFile("project", ".txt");
		Files.write(project.toPath(), "Top/Tea\tgreen tea\nno tab here\n".getBytes("UTF-8"));
		try {
			try {
				concepts().uploadProjectToServer(project, "broken", "a description", "broken.file");
				fail();
			} catch (TgCatConServerErrorException e) {
				assertEquals("broken.concepts line 2: no TAB\n", e.getMessage());
			}
			assertFalse(Arrays.asList(concepts().getAllProjectsList()).contains("broken"));

			try {
				liti().uploadProjectToServer(project, "broken", "a type", "Top/Broken");
				fail();
			} catch (TgCatConServerErrorException e) {
				assertEquals("broken.liti line 2: no TAB\n", e.getMessage());
			}
			assertFalse(Arrays.asList(liti().getAllProjectsList()).contains("broken"));

			try {
				mcat().uploadProjectToServer(project, "broken", "Top/Broken", "a format");
				fail();
			} catch (TgCatConServerErrorException e) {
				assertEquals("broken.mcat line 2: no TAB\n", e.getMessage());
			}
			assertFalse(Arrays.asList(mcat().getAllProjectsList()).contains("broken"));
		} finally {
			project.delete();
		}
	}

	@Test
	public void lookupTermRecordGivesProjectAndPathOrAnEmptyLine() throws Exception
	{
		assertEquals("food:Top/Food/Vegetable", concepts().lookupTermRecord("Carrot"));
		assertEquals("people:Top/Org/Company; topics:Top/Business; business:Top/Org/Company",
				predicates().lookupTermRecord("acme"));
		assertEquals("", concepts().lookupTermRecord("quince"));
		assertEquals("", predicates().lookupTermRecord("quince"));
	}
}
