package com.tormemex.catcon;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Collects the parameters of one query. The constructor sets the defaults used when a setter is
 * never called.
 */
public class TgMCatQuery
{
	private Vector project_list;
	private String doc_name;
	private byte[] doc_text;
	private String doc_format;
	private boolean get_match_positions;
	private boolean skip_qualifier_match_positions;
	private boolean use_longest_match;
	private boolean use_relevancy_cutoff;
	private float default_relevancy_cutoff;
	private int relevancy_type;
	private boolean get_orig_terms;


	public TgMCatQuery()
	{
		this.project_list = new Vector();
		this.doc_name = null;
		this.doc_text = null;
		// The default must be one of the values setDocumentFormat accepts.
		this.doc_format = "text";
		this.get_match_positions = false;
		this.skip_qualifier_match_positions = false;
		this.use_longest_match = false;
		this.relevancy_type = 0;
		this.use_relevancy_cutoff = false;
		this.default_relevancy_cutoff = 0.0F;
		this.get_orig_terms = false;
	}

	/**
	 * Add a project name to the list of projects which concept matches should be
	 * returned for
	 */
	public void addToProjectList(String project)
	{
		// A null name throws NullPointerException here. Duplicate names are accepted.
		if ( project.length() == 0 )
			{ throw new TgMCatException( "Project name must be a non-empty string" ); }

		project_list.add( project );
	}

	/** returns an array with the names of the projects which matches should
	 * be returned for
	 */
	public String[] getProjectList()
	{
		// Builds a new array on every call; changing it does not change project_list.
		return ( String[] )project_list.toArray( new String[ 0 ] );
	}

	/**
	 * alternate setProjectList function that takes an array
	 * of String objects.
	 */
	public void setProjectList( String[] new_projects )
	{
		// The list is cleared first. If a later name is empty, the exception leaves the list
		// holding only the names before it.
		clearProjectList();

		for ( int i = 0; i < new_projects.length; i++ )
			{ addToProjectList( new_projects[i] ); }
	}


	/**
	 * Clear the list of projects which concepts will be returned for
	 */
	public void clearProjectList()
	{
		project_list.clear();
	}

	/** returns the name of the document */
	public String getDocumentName()
	{
		return doc_name;
	}

	/** returns the document to be analyzed.
	 */
	public byte[] getDocumentBytes()
	{
		// Returns the same array that was set, or null if no text was set.
		return doc_text;
	}

	/** returns the document to be analyzed.
	 */
	public String getDocumentText()
	{
		// Decodes UTF-8, as setDocumentText(String) encodes. A null doc_text throws
		// NullPointerException.
		return new String( doc_text, StandardCharsets.UTF_8 );
	}

	/** returns the document format ("text", "xml", or "html")
	 */
	public String getDocumentFormat()
	{
		return doc_format;
	}

	/** returns the boolean flag indicating whether match position
	 * information should be returned;
	 */
	public boolean getGetMatchPositions()
	{
		return get_match_positions;
	}

	/** returns the boolean flag indicating whether or not qualifier
	 * match types should have their positions skipped
	 */
	public boolean getSkipQualifierMatchPositions()
	{
		return skip_qualifier_match_positions;
	}

	/** returns the boolean flag indicating whether only the longest
	 * phrases found for each dictionary in each sentence should be returned
	 */
	public boolean getUseLongestMatch()
	{
		return use_longest_match;
	}

	/**
	 * returns the relevancy type. This integer tell the server how to
	 * measure the global relevancy of the document querry to the concepts
	 * detected in the document.
	 * relevancy type = 0 (default): number of times concept appears in document
	 * 		compared to other concepts found.
	 * relevancy type = 1: number of distinct concepts of a given type found in
	 * 		the document / concepts types found in document hierarchy
	 * relevancy type = 2: number of tokens matching the concept in the document
	 * 		normalized by the total number of tokens matching the concept types
	 * 		found in the document hierarchy
	 * relevancy type = 3: number of concepts of a given type found divided by
	 * 		number of concepts found, times number of concepts of a given type
	 * 		found divided by number of concept types found.
	 * relevancy type = 4: combination of relevancy types 2 and 3 and 0 (average)
	 */
	public int getRelevancyType()
	{
		return relevancy_type;
	}

	/**
	 * returns the relevancy cutoff flag type. If set to true, la relevancy
	 * cutoff will be applied.
	 */
	public boolean getUseRelevancyCutoff()
	{
		return use_relevancy_cutoff;
	}

	/**
	 * returns the relevancy cutoff (any value below this threshold will be ignored
	 * when the junctor server calculates multi-document relevancy)
	 */
	public float getDefaultRelevancyCutoff()
	{
		return default_relevancy_cutoff;
	}

	/** returns true if original (i.e. linguistically transformed) terms
	 * should be returned in the output */
	public boolean getGetOriginalTerms()
	{
		return get_orig_terms;
	}

	/**
	 * Sets the name of the document to be analyzed. This method is useful when
	 * the document text is set by method setDocumentText(byte[] doc_text).
	 */
	public void setDocumentName( String doc_name )
	{
		// A null name throws NullPointerException.
		this.doc_name = new String( doc_name );
	}

	/** sets the document text to be analyzed
	 */
	public void setDocumentText( byte[] doc_text )
	{
		this.doc_text = doc_text;
	}

	/**
	 * set the document text from a String. The method will
	 * force the document to be sent in UTF-8 encoding
	 */
	public void setDocumentText ( String doc_text )
	{
		try
		{
			// UTF-8 is always supported, so this fails only on null text. That
			// NullPointerException is caught and printed, and doc_text keeps its previous value.
			this.doc_text = doc_text.getBytes( "UTF-8" );
		}
		catch ( Exception ex )
		{
			System.err.println( ex.getMessage() + "\nStackTrace:" + ex.getStackTrace() );
		}
	}

	/**
	* set the document text from an InputStream
	*/
	public void setDocumentText( InputStream doc_text ) throws TgMCatException
	{
		try
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			BufferedInputStream bin = new BufferedInputStream( doc_text );

			int chunk_len = 4096;
			byte[] chunk = new byte[chunk_len];

			for ( ; ; )
			{
				// Reads until end of stream in 4096-byte chunks. Any read failure becomes
				// TgMCatException with a fixed message, and doc_text is not changed.
				int size = bin.read( chunk, 0, chunk.length );
				if ( size == -1 )
					{ break; }

				buf.write( chunk, 0, size );

			}
			// This also closes the caller's stream, since BufferedInputStream.close closes the
			// wrapped stream.
			bin.close();
			buf.close();

			this.doc_text = buf.toByteArray();
		}
		catch ( Exception ex )
		{
			throw new TgMCatException( "error reading input stream" );
		}
	}


	/**
	 * set the document text from a Reader
	 */
	public void setDocumentText( Reader doc_text ) throws Exception
	{
		String line;
		BufferedReader br = new BufferedReader( doc_text );
		StringBuffer sb = new StringBuffer();
		// readLine strips "\n", "\r" or "\r\n", and each line gets "\n" back. So "a\r\nb" becomes
		// "a\nb\n", with a trailing newline even when the input had none.
		while ( ( line = br.readLine() ) != null )
		{
			sb.append( line + "\n" );
		}

		// Encoded as UTF-8, as in setDocumentText(String).
		this.doc_text = sb.toString().getBytes( StandardCharsets.UTF_8 );

	}


	/** sets the document text to be marked up by reading a file */
	public void setDocumentFile( File f )
	{
		try
		{
			InputStream stream = new FileInputStream( f );
			setDocumentText( stream );
			// The name is set only after the text was read, so a failed read leaves the previous
			// name.
			setDocumentName( f.getAbsolutePath() );
		}
		catch ( Exception ex )
		{
			// A missing or unreadable file ends here too; the original exception text is not kept.
			throw new TgMCatException( "error reading file" );
		}
	}

	/** sets the document text to be marked up by reading the specified file */
	public void setDocumentFile( String filename )
	{
		File f = new File( filename );
		setDocumentFile( f );
	}

	/** sets the document format; the supported formats are "xml", "text" and "html"
	 * @exception TgMCatException if the doc_fmt argument is not a valid format
	 */
	public void setDocumentFormat( String doc_fmt )
	{
		// The comparison is case-sensitive, and a null format throws NullPointerException.
		if ( doc_fmt.equals( "xml" ) ||
		                doc_fmt.equals( "text" ) ||
		                doc_fmt.equals( "html" ) )
		{
			this.doc_format = doc_fmt;
		}
		else
		{
			throw new TgMCatException( "unrecognized format '" + doc_fmt + "'" );
		}
	}

	/** sets the flag indicating whether to return match position information
	 */
	public void setGetMatchPositions( boolean b )
	{
		get_match_positions = b;
	}

	/** sets the flag indicating whether to skip match position information
	 * for qualifier matches (defaults to false)
	 */
	public void setSkipQualifierMatchPositions( boolean b )
	{
		skip_qualifier_match_positions = b;
	}

	/** sets the flag indicating whether only the longest phrases found
	 * for each dictionary in each sentence should be returned
	 */
	public void setUseLongestMatch( boolean b )
	{
		use_longest_match = b;
	}

	/**
	 * set the type of relevancy measure based on: concepts found in the document,
	 * concept types found in the document, number of concepts found and the number
	 * of times the concept or concept type is found in the document.
	 */
	public void setRelevancyType( int relevancy_type )
	{
		// Accepts 0 to 4, matching the types listed at getRelevancyType.
		if ( relevancy_type >= 0 && relevancy_type <= 4 )
		{
			this.relevancy_type = relevancy_type;
		}
		else
		{
			throw new TgMCatException( "invalid relevancy type '" + relevancy_type + "'" );
		}
	}

	/** Indicate that instead of the default relevancy cutoff value,
	 * the junctor server should calculate the lowest relevancy value
	 * for accepting a concept  into the results 
	 */
	public void setUseRelevancyCutoff( boolean b )
	{
		use_relevancy_cutoff = b;
	}

	/** sets the minimum relevancy score for concepts to be included in global
	 * relevancy output for this document
	 */
	public void setDefaultRelevancyCutoff( float d )
	{
		// Not range-checked.
		default_relevancy_cutoff = d;
	}

	public void setGetOriginalTerms( boolean b )
	{
		get_orig_terms = b;
	}
}
