/*
 * The first assertion makes the test fail under any other default charset, so the later checks run
 * only in the intended JVM. A non-ASCII document then goes through TgMCatQuery as a string and as
 * a Reader, and through a TgPredicateHandle to a StubServer started and stopped inside the test.
 */
package com.tormemex.catcon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.nio.charset.Charset;

import org.junit.Test;

/**
 * Runs apart, in a JVM whose default charset is ISO-8859-1 (see pom.xml): documents and server
 * replies stay UTF-8 whatever the platform charset.
 */
public class PlatformCharsetTest
{
	@Test
	public void documentsAndRepliesAreUtf8OnALatin1Platform() throws Exception
	{
		assertEquals("ISO-8859-1", Charset.defaultCharset().name());

		TgMCatQuery query = new TgMCatQuery();
		query.setDocumentText("Señor");
		assertEquals("Señor", query.getDocumentText());
		query.setDocumentText(new StringReader("Señor"));
		// Bytes from a Reader are UTF-8, with a newline added at the end.
		assertArrayEquals("Señor\n".getBytes("UTF-8"), query.getDocumentBytes());

		StubServer server = new StubServer();
		server.write("deals.predicates", "Top/Org/Company\tAcme|Nestlé\nTop/Facts/Deal\t@Company acquired @Company\n");
		server.start();
		try {
			TgPredicateInput input = new TgPredicateInput();
			input.setText("Acme acquired Nestlé");
			input.addToProjectList("deals");
			assertEquals("Nestlé", server.predicates().extractPredicates(input).getArgString(0, 1));
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the server running.
			server.stop();
		}
	}
}
