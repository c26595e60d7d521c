/*
 * Starts CatConServer as a separate Java process on a free port, serving a temporary copy of the
 * sample project folder, and hands out handles already set up for that port. stop() kills the
 * process and deletes the copy.
 */
package com.tormemex.catcon;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * Runs stubs/CatConServer.java as its own process, as the README starts it, on a temporary copy
 * of stubs/projects.
 */
class StubServer
{
	final File folder;
	private Process process;
	private int port;

	StubServer() throws Exception
	{
		folder = Files.createTempDirectory("catcon").toFile();
		// A relative path, so the tests must run from the directory that holds stubs/projects;
		// otherwise listFiles gives null.
		File[] samples = new File("stubs/projects").listFiles();
		for (int i = 0; i < samples.length; i++) {
			Files.copy(samples[i].toPath(), new File(folder, samples[i].getName()).toPath());
		}
	}

	/** Writes a file into the served folder, e.g. a second project before start(). */
	File write(String name, String content) throws Exception
	{
		File file = new File(folder, name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	StubServer start() throws Exception
	{
		// Launches the single source file directly with the running JVM's java, passing port 0 so
		// the server picks a free port. Server errors go to the test's own stderr.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/CatConServer.java", "0", folder.getPath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints its first line, which reports the chosen port once it is
		// listening.
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.startsWith("listening on port ")) {
			throw new IllegalStateException("the stand-in did not start: " + line);
		}
		port = Integer.parseInt(line.substring("listening on port ".length()));
		return this;
	}

	String address()
	{
		return "localhost:" + port;
	}

	TgConceptHandle concepts() throws Exception
	{
		TgConceptHandle handle = new TgConceptHandle();
		handle.setConfig(address(), false, 5000);
		return handle;
	}

	TgLiTiHandle liti() throws Exception
	{
		TgLiTiHandle handle = new TgLiTiHandle();
		handle.setConfig(address(), false, 5000);
		return handle;
	}

	TgMCatHandle mcat()
	{
		TgMCatHandle handle = new TgMCatHandle();
		// The MCat handle is set up through addServer and setTimeout instead of an address string.
		handle.addServer("localhost", port);
		handle.setTimeout(5000);
		return handle;
	}

	TgPredicateHandle predicates() throws Exception
	{
		TgPredicateHandle handle = new TgPredicateHandle();
		handle.setConfig(address(), false, 5000);
		return handle;
	}

	void stop()
	{
		process.destroy();
		// Deletes only the files directly inside the folder; the folder itself is removed only
		// when it is empty.
		File[] files = folder.listFiles();
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
		folder.delete();
	}
}
