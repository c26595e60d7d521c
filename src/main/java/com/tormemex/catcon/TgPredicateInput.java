package com.tormemex.catcon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * <code>TgPredicateInput</code> is the object holding all the input needed
 * for the extraction of predicates with <code>extractPredicates()</code> of 
 * <code>TgPredicateHandle</code>.
 *
 */

public class TgPredicateInput
{
    /**
     * The m* fields are package-private; extractPredicates reads mText, mFormat and mDocName
     * directly. Each *Set flag records whether the matching setter was called, apart from the
     * default value. The project list keeps call order and allows duplicates, so a name added
     * twice is extracted twice.
     */
    Vector mProjectList;
    String mText;
    String mFormat;
    String mDocName;

    int mMatchType;
    boolean mMatchTypeSet;
    Vector mFields;

    boolean mUseRelCutoff;
    int mRelevancyType;
    float mDefaultRelCutoff;

    boolean mActivateAllPredicates;
    boolean mActivateAllPredicatesSet;

    /**
     * LinkedHashMap keeps subtree settings in call order; the other maps are Hashtables, which
     * reject null keys and values with NullPointerException.
     */
    LinkedHashMap mActivateSubtreePredicates;
    Hashtable mActivePredicates;
    Hashtable mPredicatePriorities;
    Hashtable mInsertMetaTopPredicates;

    boolean mMetaTopAllPredicates;
    boolean mMetaTopAllPredicatesSet;

    boolean mInsertMetaInlineAllPredicates;
    boolean mInsertMetaInlineAllPredicatesSet;
    Hashtable mInsertMetaInlinePredicates;
    boolean mInsertMetaInlinePredicatesSet = false;

    /**
     * Match all fact results that occur in the input.
     */
    public static final int MATCH_ALL = 0;

    /**
     * Match the longest, starting-most fact results that occur in the input.
     * That is, find the fact result that starts at the first word of the
     * document and is the longest. Then, consider the rest of the document
     * after this fact, find then next fact result that starts there and
     * is the longest. Continue in this fashion until all FACTs are processed.
     */
    public static final int MATCH_LONGEST = 1;

    /**
     * Match the shortest, starting-most fact results that occur in the
     * input. That is, same as MATCH_LONGEST, except the algorithm matches the
     * shortest facts possible at each document offset rather than the longest.
     */
    public static final int MATCH_SHORTEST = 2;

    /**
     * Use the frequency relevancy calculation method, which compares
     * documents and FACT descriptions based on term frequencies within those
     * documents.
     * @see TgPredicateInput#setUseRelevancyCutoff(boolean)
     * @see TgPredicateInput#setRelevancyType(int)
     * @see TgPredicateInput#setDefaultRelevancyCutoff(float)
    */
    public static final int RELEVANCY_FREQUENCY = 1;

    
    /**
     * Use the zone relevancy calculation method.
     * @see TgPredicateInput#setUseRelevancyCutoff(boolean)
     * @see TgPredicateInput#setRelevancyType(int)
     * @see TgPredicateInput#setDefaultRelevancyCutoff(float)
    */
    public static final int RELEVANCY_ZONE = 2;

    /**
     * Returns a new <code>TgPredicateInput</code> object used to 
     * process a document. This object is a collection of configuration
     * options to the extraction of predicates and may also hold the 
     * document content.
     */

    public TgPredicateInput ()
    {
        mProjectList = new Vector ();

        // Activate predicates defaults
        mActivateAllPredicates = true;
        mActivateAllPredicatesSet = false;
        mFields = new Vector ();

        mUseRelCutoff = false;
        // 0 means no relevancy type chosen; setRelevancyType accepts only 1 or 2.
        mRelevancyType = 0;
        mDefaultRelCutoff = 0f;
        mActivateSubtreePredicates = new LinkedHashMap ();
        mActivePredicates = new Hashtable ();
        mPredicatePriorities = new Hashtable ();
        // Insert matches defaults
        mInsertMetaTopPredicates = new Hashtable ();
        mMetaTopAllPredicates = false;
        mMetaTopAllPredicatesSet = false;

        mInsertMetaInlineAllPredicates = false;
        mInsertMetaInlineAllPredicatesSet = false;
        mInsertMetaInlinePredicates = new Hashtable ();
        mInsertMetaInlinePredicatesSet = false;
        // An empty text is sent as "DOCUMENT$ 0" with no bytes.
        mText = new String ();
        mFormat = "text";
        mDocName = null;

        mMatchType = MATCH_ALL;
        // MATCH_ALL is the default, but mMatchTypeSet stays false until setMatchType succeeds.
        mMatchTypeSet = false;
    }

    /**
     * Adds a project name to the internal list of predicate projects 
     * to be used for a specific input to extractPredicates.
     * @param proj the project name
     */

    public void addToProjectList (String proj)
    {
        mProjectList.add (proj);
    }

    /**
     * Adds the given names to the list of predicate projects to be used. For example:
     * <pre>
     * <code>
     * String s[] = new String[1];
     * s[0] = "companies.prj";
     * TgPredicateInput pi = new TgPredicateInput ();
     * pi.setProjectList (s);
     * </code>
     * </pre>
     * @param names An array of project names
     */

    public void setProjectList (String[] names)
    {
        // Appends to the existing list rather than replacing it; a null array throws
        // NullPointerException.
        for (int i=0;i<names.length;i++)
            addToProjectList (names[i]);
    }

    /**
     * Retrieves the list of predicate projects to be used.
     * @return An array of project names, or null if the list is empty
     */

    public String[] getProjectList ()
    {
        int nbAllPredicates = mProjectList.size ();
        // Returns null rather than an empty array; extractPredicates then falls back to the
        // server's current project.
        if (0 == nbAllPredicates) return null;
        String[] ret = new String[nbAllPredicates];
        for (int i=0; i<nbAllPredicates;i++)
            ret[i] = (String) mProjectList.get (i);
        return ret;
    }

    /**
     * Clears the list of predicate projects to be used.
     */

    public void clearProjectList ()
    {
        mProjectList.clear ();
    }

    /**
     * Sets whether to make all predicates active and specified predicates
     * inactive or to make all predicates inactive and specified predicates
     * active. By default, this is set to true.
     * @param active Make all predicates active (default behaviour)
     */

    public void activateAllPredicates (boolean active)
    {
        mActivateAllPredicates = active;
        mActivateAllPredicatesSet = true;
    }


    /**
     * Sets the document to be processed as a string.
     * @param text Text of the document
     */

    public void setText (String text)
    {
        // Stored as is; unlike the Reader overload, no newline is added or converted.
        mText = text;
    }

    /**
     * Sets the document to be processed as an InputStream.
     * @param in Input stream of the document
     */

    public void setText( InputStream in) throws Exception
    {
        // A null encoding selects the platform default charset.
        setText( in, null);
    }

    /**
     * Sets the document to be processed as an InputStream with a specified
     * encoding.
     * @param in Input stream of the document
     * @param encoding Encoding (UTF-8, ASCII, iso-8859-1, etc.), or null for the platform default
     */

    public void setText( InputStream in, String encoding) throws Exception
    {
        if (encoding!=null)
            setText( new InputStreamReader( in, encoding));
        else
            setText( new InputStreamReader( in));
    }

    /**
     * Sets the document to be processed as a Reader.
     * @param reader Reader of the document
     */

    public void setText( Reader reader) throws Exception
    {
        // readLine strips "\n", "\r" and "\r\n" and each line gets "\n", so "a\r\nb" becomes
        // "a\nb\n". Offsets returned by the server refer to this normalized text, not to the
        // original input. The reader is not closed here.
        BufferedReader in = new BufferedReader( reader);
        StringBuffer out = new StringBuffer();
        String line;
        while ((line = in.readLine()) != null) {
            out.append( line + "\n");
        }
        mText = out.toString();
    }

    /**
     * Sets the document (reading it from disk).
     * @param file Java File of the document
     */

    public void setFile (File file) throws Exception {

        // FileReader uses the platform default charset. The reader is closed even if reading
        // fails, and the name is set only after a successful read.
        try (Reader reader = new FileReader( file)) {
            setText( reader);
        }
        // The absolute path is sent to the server as SET_DOCUMENT_NAME.
        setName( file.getAbsolutePath());
    }

    /**
     * Sets the document (reading it from disk).
     * @param fileName Path of the document
     */

    public void setFile (String fileName) throws Exception
    {
        setFile( new File( fileName));
    }


    /**
     * Gets the input text.
     * @return The input text as a String
     */

    public String getText ()
    {
        return mText;
    }

    /**
     * Sets the document format.
     * @param format String representing the format of the document. 
     * Valid strings are:
     * <ul>
     * <li>text: The document is unstructured, plain sentences
     * <li>xml: The document is XML
     * <li>html: The document is HTML
     * </ul>
     * @throws Exception if format is not for text, xml or html.
     */

    public void setFormat (String format)
    throws Exception
    {
        // Checked case-insensitively and stored in lower case, so "HTML" becomes "html"; null
        // throws NullPointerException.
        if (!format.equalsIgnoreCase ("text") &&
            !format.equalsIgnoreCase ("xml") &&
            !format.equalsIgnoreCase ("html"))
            throw new TgPredicateException ("Unknown format: '" + format + "'");

        mFormat = format.toLowerCase ();
    }

    /**
     * Sets the name of the document to be processed. The name is
     * not interpreted by the server in any particular way.
     * @param name Name of the document
     */

    public void setName (String name)
    {
        // A null name throws here, so this setter cannot reset the name to null.
        mDocName = new String (name);
    }

    /**
     * Gets the name associated with the document to be processed.
     * @return Document name as a String
     */

    public String getName ()
    {
        return mDocName;
    }

    /**
     * Adds a field that predicates MUST NOT occur in to
     * the input object (to be passed to extractPredicates).
     * @param field Name of field predicates are prohibited in
     */

    public void setField (String field)
    {
        mFields.add (field);
    }

    /**
     * Adds an array of fields that predicates MUST NOT occur in
     * to the input object (to be passed to extractPredicates).
     * @param fields Names of fields predicates are prohibited in
     */

    public void setFieldsList (String[] fields)
    {
        for (int i=0;i<fields.length;i++)
            setField (fields[i]);
    }

    /**
     * Get the fields (if any) that predicates muse NOT occur in.
     * @return An array of names of fields predicates are prohibited in
     */

    public String[] getFieldsList ()
    {
        int nbFields = mFields.size ();
        // Null instead of an empty array when no fields are set.
        if (0 == nbFields) return null;
        String[] ret = new String[nbFields];
        for (int i=0; i<nbFields;i++)
            ret[i] = (String) mFields.get (i);
        return ret;
    }

    /**
     * Clears the list of fields(if any) that predicates muse NOT occur in.
     */

    public void clearFieldsList ()
    {
        mFields.clear ();
    }


    /**
     * Activates or deactivates a specific predicate. 
     * @param predName Name of the predicate
     * @param active Whether the predicate is active.
     */

    public void activatePredicate (String predName, boolean active)
    {
        // A later call for the same predicate replaces the earlier value.
        mActivePredicates.put (predName, new Boolean (active));
    }

    /**
     * Activates or deactivates all predicates in a predicate classification subtree.
     * @param predName Name of the predicate at the root of the subtree
     * @param active Whether the predicate subtree is active.
     */

    public void activatePredicateSubtree (String predName, boolean active)
    {
        mActivateSubtreePredicates.put (predName, new Boolean (active));
    }

    /**
     * Specifies that all matching predicates are to
     * show the parent in a hierarchy of meta data
     * facts before any other facts in the output.
     * @param metaTop whether to activate meta top predicates
     */

    public void setInsertMetaTopAllPredicates (boolean metaTop)
    {
        mMetaTopAllPredicates = metaTop;
        mMetaTopAllPredicatesSet = true;
    }

    /**
     * Specifies that the parent facts are to be shown in a hierarchy of
     * meta data facts after the terminal fact. Clears any per-predicate
     * settings made with <code>setInsertMetaInlinePredicates</code>.
     * @param metaInline whether to activate the show hierarchy
     */

    public void setInsertMetaInlineAllPredicates (boolean metaInline)
    {
        mInsertMetaInlineAllPredicates = metaInline;
        mInsertMetaInlineAllPredicatesSet = true;
        // The all-predicates and per-predicate inline settings exclude each other; whichever is
        // called last wins and clears the other.
        mInsertMetaInlinePredicates.clear ();
        mInsertMetaInlinePredicatesSet = false;
    }

    /**
     * Specifies whether the given predicate is to
     * show the parent in a hierarchy of meta data
     * facts before any other facts in the output.
     * @param predName Name of the predicate
     * @param metaTop whether to activate meta top predicates
     */

    public void setInsertMetaTopPredicates (String predName, boolean metaTop)
    {
        mInsertMetaTopPredicates.put (predName, new Boolean (metaTop));
    }

    /**
     * Specifies that matching predicates are to show the hierarchy
     * in fact results after the terminal fact when the predicate name
     * is the key. Repeated calls for the same predicate append to the
     * comma-separated list of parents.
     * @param currentPredName Name of the predicate, parent name
     * of the predicate or 0 for all predicates.
     * @param metaInlineParentLevel Name(s) of the parent(s) to
     * the predicate specified by currentPredName. Comma-separated list of predicate names
     * for more than one parent.
     */

    public void setInsertMetaInlinePredicates (String currentPredName, String metaInlineParentLevel)
    {
        // ("A","B") then ("A","C") leaves "B,C" under "A". The StringBuffer is stored and appended
        // to in place.
        StringBuffer tmp = (StringBuffer) mInsertMetaInlinePredicates.get (currentPredName);
        if (null == tmp) tmp = new StringBuffer (metaInlineParentLevel);
        else {
            tmp.append (",");
            tmp.append (metaInlineParentLevel);
        }
        mInsertMetaInlinePredicates.put (currentPredName, tmp);

        mInsertMetaInlinePredicatesSet = true;
        mInsertMetaInlineAllPredicatesSet = false;
    }

    /**
     * Sets the match type.
     * @param type Match Type for the fact results. The allowable values are:
     * <ul>
     * <li> MATCH_ALL: Returns all fact results</li>
     * <li> MATCH_LONGEST: Returns the largest non-overlapping fact results<br><br>
     * <li> MATCH_SHORTEST: Returns the smallest non-overlapping fact results<br><br>
     * </ul>
     * @throws Exception if type is not one of the values listed above.
     */

    public void setMatchType (int type)
    throws Exception
    {
        // Values outside 0..2 throw and leave the previous match type and flag unchanged.
        switch (type)
        {
            case MATCH_ALL:
            case MATCH_LONGEST:
            case MATCH_SHORTEST:
                mMatchType = type;
                mMatchTypeSet = true;
                break;
            default:
                throw new TgPredicateException ("Invalid match type");
        }
    }

    /**
     * Gets the match type.
     * @return the match type. The values are described in setMatchType (int type)
     */

    public int getMatchType()
    {
        return mMatchType;
    }

    /**
     * Assign a non-default weight to a predicate
     * @param predName Name of the predicate (no path)
     * @param priority Predicate priority weight
     */

    public void setPriority (String predName, int priority)
    {
        mPredicatePriorities.put (predName, new Integer (priority));
    }

    /**
     * Specifies whether to activate relevancy cutoffs for
     * results returned by extractPredicates.
     * @see TgPredicateInput#setRelevancyType(int type)
     * @see TgPredicateInput#setDefaultRelevancyCutoff(float def)
     * @param flag Whether to extract the Relevancy score.
     */

    public void setUseRelevancyCutoff (boolean flag)
    {
        mUseRelCutoff = flag;
    }

    /**
     * Returns whether to use relevancy cutoff when extracting predicates.
     * @return Whether use relevancy cutoff
     */

    public boolean getUseRelevancyCutoff ()
    {
        return mUseRelCutoff;
    }

    /**
     * Specifies which relevancy algorithm is used to exclude
     * some predicates from the output.
     * Only the values 1 and 2 are accepted; any other value is ignored.
     * @param type Type of relevancy
     */

    public void setRelevancyType (int type)
    {
        // Outside 1..2 the call is ignored, so setRelevancyType(3) keeps the previous type.
        if (type > 0 && type < 3) mRelevancyType = type;
    }

    /**
     * Gets the relevancy type.
     * @return the relevancy type
     */

    public int getRelevancyType ()
    {
        return mRelevancyType;
    }

    /**
     * Defines a default cutoff value used for predicates
     * that come from a classifier without a defined cutoff
     * value. 
     * @param def Default relevancy cutoff score
     */

    public void setDefaultRelevancyCutoff (float def)
    {
        // No range check is made on the cutoff.
        mDefaultRelCutoff = def;
    }

    /**
     * Get the default relevancy cutoff value for a predicate. 
     * @return Default relevancy cutoff score
     */

    public float getDefaultRelevancyCutoff ()
    {
        return mDefaultRelCutoff;
    }

}
