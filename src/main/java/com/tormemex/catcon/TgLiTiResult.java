package com.tormemex.catcon;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Holds the results of one analysis, split per project name. Each project has its own slot in each
 * of the four arrays, and the four unprefixed Vector fields point at the current project's slot.
 */
public class TgLiTiResult {
	// this vector represent the list of matching facts
	// each element of this vector is a MatchedFact
	private Vector[] project_matched_facts;
	// this vector represent the list of matching concepts
	// each element of this vector is a MatchedConcept
	private Vector[] project_matched_concepts;
	// this vector represent the list of relevant concepts
	// for each project
	private Vector[] project_concepts_list;
	// this vector represent the list of relevant facts types
	// for each project
	private Vector[] project_facts_list;
	private String mCurrentServer;
	
	private String[] project_names;
	private int current_project_id;

	// this vector will point to the item (Vector) at index "current project_id"
	// of "project_matched_facts"
	private Vector matched_facts;
	// this vector will point to the item (Vector) at index "current project_id"
	// of "project_matched_concepts"
	private Vector matched_concepts;
	// this will point to the Vector at index "current project_id"
	// of "project_facts_list"
	private Vector facts_list;
	// this will point to the Vector at index "current project_id"
	// of "project_concepts_list"
	private Vector concepts_list;
	// this will be a copy of the full text that was sent for analysis,
	// returned by getDocText().
	// The positions on "matched_facts" and "matched_concepts"
	// refer to UTF-8 byte positions in this array
    private byte[] doc_text;
    
	/**
	 * start and end are UTF-8 byte offsets into doc_text, not character offsets. The getters
	 * convert them with utf8ToCharPos.
	 */
	private class MatchedConcept {
		String type;
		String match;
		int start;
		int end;
		String info;
		String typePath;
		String canonicalForm;
		int canonicalStart;
		int canonicalEnd;
		String origTerm;
		
		MatchedConcept(String type, String match, int start, int end) {
			this.type = type;
			this.match = match;
			this.start = start;
			this.end = end;
			this.info = "";
			this.typePath = "";
			this.canonicalForm = "";
			this.canonicalStart = 0;
			this.canonicalEnd = 0;
			// This is a marker for "no original term set". getConceptOriginalTerm returns "" for it.
			this.origTerm = TgCatConServerHelper.NO_ORIG_TERM;
		}		
	}
	
	/**
	 * charStart and charEnd are UTF-8 byte offsets into doc_text, despite their names. nbArgs is
	 * stored as given and is not counted from args.
	 */
	private class MatchedFact {
		String type;
		String factString;
		int charStart;
		int charEnd;
		int wordStart;
		int wordEnd;
		Vector args;
		int nbArgs;
		String context;
		String typePath;
		
		MatchedFact(String factString, String type, int charStart, int charEnd,
					int wordStart, int wordEnd) {
			this.factString = factString;
			this.type = type;
			this.charStart = charStart;
			this.charEnd = charEnd;
			this.wordStart = wordStart;
			this.wordEnd = wordEnd;
			// a vector of fact arguments
			// each item is a String[] with two values: [0] = type [1] = string
			this.args = new Vector();
			this.nbArgs = 0;
			this.typePath = "";
			this.context = "";
		}
	}
	
	/*************************************************************************
	 *  public interface
	 ************************************************************************/
	
	TgLiTiResult(String[] project_names,
				 byte[] doc_text,
				 String serverHost,
				 int serverPort)
	{
		// The names array is kept as passed. Its length fixes the number of per-project slots, and
		// it must hold at least one name, since slot 0 is read below.
		this.project_names = project_names;
		this.current_project_id = 0;
		this.doc_text = doc_text;

		// initialize the data structures that contain matched facts, concepts
		// and relevant project properties
		this.project_matched_facts	= new Vector[this.project_names.length];
		this.project_matched_concepts = new Vector[this.project_names.length];
		this.project_facts_list = new Vector[this.project_names.length];
		this.project_concepts_list = new Vector[this.project_names.length];
		for(int i=0; i<this.project_names.length; i++) {
			this.project_matched_facts[i] = new Vector();
			this.project_matched_concepts[i] = new Vector();
			this.project_facts_list[i] = new Vector();
			this.project_concepts_list[i] = new Vector();
		}
		
		// point the current vectors to the appropriate vectors
		// of the current project
		this.matched_facts = this.project_matched_facts[this.current_project_id];
		this.matched_concepts = this.project_matched_concepts[this.current_project_id];
		this.facts_list = this.project_facts_list[this.current_project_id];
		this.concepts_list = this.project_concepts_list[this.current_project_id];
		// For example, host "localhost" and port 8080 give "localhost:8080".
		this.mCurrentServer = serverHost + ":" + serverPort;
	}
	
	/**
	 * get the text submitted for analysis.
	 */
    public byte[] getDocText()
    {
        return doc_text;
    }
    
    /**
     * The text is unescaped before encoding with enc. If enc is not supported, only a message is
     * printed and doc_text keeps its previous bytes. utf8ToCharPos still decodes offsets as UTF-8
     * whatever enc is.
     */
    public void setDocText( String new_doc_text, String enc )
  	{
  		try
   		{
			doc_text = TgCatConServerHelper.unescapeString( new_doc_text ).getBytes( enc );
		}
   		catch( UnsupportedEncodingException uee )
		{
			System.err.println( "Unsupported encoding " + enc + " for synonym replacement text" );
		}
  	}

    /**
	 * get the list of project names found in the query
	 */
	public String[] getProjectNames()
	{
		return project_names;
	}    

    /**
	 * returns the name of the project for which we are currently
	 * returning data.
	 */
	public String getCurrentProject()
	{
		return project_names[current_project_id];
	}
	
	/**
	 * set the current project that we wish to treat. Make sure
	 * that this project_id was specified for the query.
	 * Changing the project will also change the concepts
	 * that will be returned
	 */	
	public void setCurrentProject(String project) throws Exception
	{
		// There is no break, so if a name appears twice the last matching index wins. A null
		// project throws NullPointerException.
		int set_id = -1;
		for(int i=0; i<project_names.length; i++)
		{
			if (project.equals (project_names[i]))
				set_id = i;
		}
		
		if (set_id < 0)
			throw new TgLiTiException ( "Project \"" + project + "\" was not specified for this query" );
		else
		{
			current_project_id = set_id;
			this.matched_facts = this.project_matched_facts[set_id];
			this.matched_concepts = this.project_matched_concepts[set_id];
			this.facts_list = this.project_facts_list[set_id];
			this.concepts_list = this.project_concepts_list[set_id];
		}
	}
	
	/**
	 * add a matched concept
	 */	
	int addMatchedConcept(String type, String match, int start, int end)
	{
		// The returned index is the handle the set*MatchedConcept methods take. It addresses the
		// Vector that matched_concepts points to at call time.
		MatchedConcept mc = new MatchedConcept (type, match, start, end); 
		matched_concepts.add (mc);
		return (matched_concepts.size()-1);
	}
	
	/**
	 * set extra information about a concept
	 */	
	void setInfoMatchedConcept(int pos, String cinfo)
	{
		// An out-of-range pos throws ArrayIndexOutOfBoundsException from Vector.get.
		MatchedConcept mc = (MatchedConcept) matched_concepts.get (pos);
		mc.info = cinfo;
	}
	
	/**
	 * set the canonical form of a concept
	 */	
	void setCanonicalFormMatchedConcept(int pos, String canonicalForm, int canonicalStart, int canonicalEnd)
	{
		MatchedConcept mc = (MatchedConcept) matched_concepts.get (pos);
		mc.canonicalForm = canonicalForm;
		mc.canonicalStart = canonicalStart;
		mc.canonicalEnd = canonicalEnd;
	}
	
	/**
	 * set type path information about a concept
	 */	
	void setTypePathMatchedConcept(int pos, String tpath)
	{
		MatchedConcept mc = (MatchedConcept) matched_concepts.get (pos);
		mc.typePath = tpath;
	}
	
	void setOriginalTermMatchedConcept(int pos, String origTerm)
	{
		MatchedConcept mc = (MatchedConcept) matched_concepts.get (pos);
		mc.origTerm = origTerm;
	}
	
	
	/**
	 * add a matched fact, and initialize it
	 */	
	int addMatchedFact(String fact_string, String type, int charStart, int charEnd,
					   int wordstart, int wordend)
	{
		// The returned index is the handle for the other *MatchedFact setters and getters.
		MatchedFact mf = new MatchedFact (fact_string, type, charStart, charEnd,
										  wordstart, wordend);
		matched_facts.add (mf);
		return (matched_facts.size()-1);
	}
	
	/**
	 * set the type path for the matched fact
	 */
	void setTypePathMatchedFact(int pos, String tpath)
	{
		MatchedFact mf_tmp = (MatchedFact) matched_facts.get (pos);
		mf_tmp.typePath = tpath;
	}
	
	/**
	 * set the context of a matched fact
	 */
	void setContextMatchedFact(int pos, String con)
	{
		MatchedFact mf_tmp = (MatchedFact) matched_facts.get (pos);
		mf_tmp.context = con;
	}
	
	/**
	 * set the number of args
	 */
	void setNbArgsMatchedFact(int pos, int nbArgs)
	{
		MatchedFact mf_tmp = (MatchedFact) matched_facts.get (pos);
		// This is not checked against the number of arguments added with addArgMatchedFact.
		mf_tmp.nbArgs = nbArgs;
	}
	
	/**
	 * add an argument description to the fact matched in pos "pos"
	 */
	void addArgMatchedFact(int pos, String type, String arg_str)
	{
		MatchedFact mf_tmp = (MatchedFact) matched_facts.get (pos);
		// The pair is stored raw. Only index 1 is unescaped on read (getArgStrMatchedFact); the
		// type is returned as stored.
		String[] arg = {type, arg_str};
		mf_tmp.args.add (arg);
	}	
	
	/**
	 * add a matched concept to the relevant concept list
	 */
	public int addToConceptList(String name)
	{
		this.concepts_list.add (name);
		return (this.concepts_list.size()-1);
	}
	
	/**
	 * add a matched fact (fact type) to the relevant
	 * fact list
	 */
	public int addToFactList(String name)
	{
		this.facts_list.add (name);
		return (this.facts_list.size()-1);
	}
	
	/**
	 * get the number of concept matches of the relevant
	 * concept list found for this query
	 */
	public int getNbConceptsInConceptList()
	{
		return (this.concepts_list.size());
	}
	
	/**
	 * get the number of fact matches of the relevant
	 * facts found for this query
	 */
	public int getNbFactsInFactsList()
	{
		return (this.facts_list.size());
	}
	
	/**
	 * get the concept name for the concept match in position "i"
	 */
	public String getConceptNameInConceptList(int i)
	{
		return ((String) this.concepts_list.get(i));
	}
	
	/**
	 * get the fact name for the fact match in position "i"
	 */
	public String getFactNameInFactsList(int i)
	{
		return ((String) this.facts_list.get(i));
	}

	/**
	 * get the number of fact matches found for this query
	 */
	public int getNbFactsResults()
	{
		return (matched_facts.size());
	}
	
	/**
	 * get the type of a matching fact
	 */
	public String getTypeMatchedFact(int pos) throws Exception
	{
		MatchedFact mf_tmp = (MatchedFact) matched_facts.get (pos);
		return (mf_tmp.type);
	}
	
	/**
	 * get the number of args of a matching fact
	 */
	public int getNbArgsMatchedFact(int pos)
	{
		MatchedFact mf_tmp = (MatchedFact) matched_facts.get (pos);
		return (mf_tmp.nbArgs);
	}
	
	/**
	 * get the ARG type of a matching fact
	 */
	public String getArgTypeMatchedFact(int pos, int i)
	{
		MatchedFact mf_tmp = (MatchedFact) matched_facts.get (pos);
		String[] arg_tmp = (String[]) mf_tmp.args.get (i);
		return (arg_tmp[0]);
	}
	
	/**
	 * get the ARG STR of a matching fact
	 */
	public String getArgStrMatchedFact(int pos, int i)
	{
		MatchedFact mf_tmp = (MatchedFact) matched_facts.get (pos);
		String[] arg_tmp = (String[]) mf_tmp.args.get (i);
		return (TgCatConServerHelper.unescapeString(arg_tmp[1]));
	}

	/**
	 * get the start character position for a matched fact result
	 */
	public int getFactStart(int pos) throws Exception
	{
		MatchedFact mf_tmp = (MatchedFact) matched_facts.get (pos);
		// Decoding bytes 0..charStart and taking the length gives the character offset. For
		// example, in "éa" the byte offset 2 maps to character offset 1.
		return utf8ToCharPos( 0, mf_tmp.charStart );
	}
	
	/**
	 * get the end character position for a matched fact result
	 */
	public int getFactEnd(int pos) throws Exception
	{
		MatchedFact mf_tmp = (MatchedFact) matched_facts.get (pos);
		return utf8ToCharPos( 0, mf_tmp.charEnd + 1 ) - 1;
	}
	
	/**
	 * get the full fact string for a matched fact result
	 */
	public String getStringMatchedFact(int pos)
	{
		MatchedFact mf_tmp = (MatchedFact) matched_facts.get (pos);
		return (TgCatConServerHelper.unescapeString(mf_tmp.factString));
	}

	/**
	 * get the context for a matched fact result
	 */
	public String getConcordanceMatchedFact(int pos)
	{
		MatchedFact mf_tmp = (MatchedFact) matched_facts.get (pos);
		return (TgCatConServerHelper.unescapeString(mf_tmp.context));
	}
	
	/**
	 * get the complete type path for the matched fact result
	 */
	public String getTypePathMatchedFact(int pos)
	{
		MatchedFact mf_tmp = (MatchedFact) matched_facts.get (pos);
		return (TgCatConServerHelper.unescapeString(mf_tmp.typePath));
	}
	
	/**
	 * get the number of matches found for this query
	 */
	public int getNbConceptsResults()
	{
		return (matched_concepts.size());
	}
	
	/**
	 * get the string matching a given concept
	 */
	public String getConceptMatchString(int pos)
	{
		MatchedConcept mc_tmp = (MatchedConcept) matched_concepts.get (pos);
		// Strings are stored escaped and unescaped on every read.
		return (TgCatConServerHelper.unescapeString(mc_tmp.match));
	}
	
	/**
	 * get the complete type path matching a given concept
	 */
	public String getConceptTypePath(int pos) throws Exception
	{
		MatchedConcept mc_tmp = (MatchedConcept) matched_concepts.get (pos);
		// Type path and type are returned as stored, without unescaping.
		return (mc_tmp.typePath);
	}
	
	/**
	 * get the type of a matching concept
	 */
	public String getConceptType(int pos) throws Exception
	{
		MatchedConcept mc_tmp = (MatchedConcept) matched_concepts.get (pos);
		return (mc_tmp.type);
	}
	
	/**
	 * get extra information about a macthed concept
	 */
	public String getConceptInfo(int pos) throws Exception
	{
		MatchedConcept mc_tmp = (MatchedConcept) matched_concepts.get (pos);
		return (TgCatConServerHelper.unescapeString(mc_tmp.info));
	}
	
	
	/**
	 * get the canonical form for a matched concept
	 */
	public String getConceptCanonicalForm(int pos) throws Exception
	{
		MatchedConcept mc_tmp = (MatchedConcept) matched_concepts.get (pos);
		return (TgCatConServerHelper.unescapeString(mc_tmp.canonicalForm));
	}
	
	/**
	 * get the start position of the canonical form for a matched concept
	 * NB: this is a character offset in the original string!
	 */
	public int getConceptCanonicalStart(int pos) throws Exception
	{
		MatchedConcept mc_tmp = (MatchedConcept) matched_concepts.get (pos);
		// canonicalStart is 0 until setCanonicalFormMatchedConcept is called, so this returns 0
		// then.
		return utf8ToCharPos( 0, mc_tmp.canonicalStart );
	}
	
	/**
	 * get the end position of the canonical form for a matched concept
	 * NB: this is a character offset in the original string!
	 */
	public int getConceptCanonicalEnd(int pos) throws Exception
	{
		MatchedConcept mc_tmp = (MatchedConcept) matched_concepts.get (pos);
		return utf8ToCharPos( 0, mc_tmp.canonicalEnd + 1 ) - 1;
	}
	
	// converts a UTF-8 byte length of doc_text into a character count; 0 on failure
	private int utf8ToCharPos( int startPos, int bytesLen )
	{
		try {
			// length() counts UTF-16 units, so a character outside the BMP counts as 2. A bytesLen
			// that cuts a multi-byte sequence decodes to replacement characters. A bytesLen past
			// the end of doc_text, a negative value, or a null doc_text all end in the catch and
			// give 0.
			String str = new String( doc_text, startPos, bytesLen, "UTF-8" );
			return str.length();
		} catch( Exception e ) {
			return 0;
		}
	}
	
	/**
	 * get the start position for a matched concept result
	 */
	public int getConceptStart(int pos) throws Exception
	{
		MatchedConcept mc_tmp = (MatchedConcept) matched_concepts.get (pos);
		return utf8ToCharPos( 0, mc_tmp.start );
	}
	
	/**
	 * get the end position for a matched concept result
	 */
	public int getConceptEnd(int pos) throws Exception
	{
		MatchedConcept mc_tmp = (MatchedConcept) matched_concepts.get (pos);
		return utf8ToCharPos( 0, mc_tmp.end + 1 ) - 1;
	}
	
	public String getConceptOriginalTerm(int pos) throws Exception {
		MatchedConcept mc_tmp = (MatchedConcept) matched_concepts.get(pos);
		// "Not set" is reported as "", so callers cannot tell it apart from an empty term.
		if (mc_tmp.origTerm.equals(TgCatConServerHelper.NO_ORIG_TERM)) {
			return "";
		}
		return TgCatConServerHelper.unescapeString(mc_tmp.origTerm);
	}
	
	public String getCurrentServer() {
		return mCurrentServer;
	}
}
