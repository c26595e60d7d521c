/*
 * Holds the result of a concept-recognition query over one document: the document bytes, the names
 * of the projects queried, and for each project a list of matched concepts and a separate concept
 * list. Matches and concept-list entries are added and read through whichever project is current,
 * and setCurrentProject swaps the two working vectors to that project's pair, so a project must be
 * selected before its entries are added or read. Match positions are stored as UTF-8 byte offsets
 * into the document and converted to character positions when read. Metadata is a positional list
 * read by fixed slot, unescaped, and a missing slot gives an empty string.
 */
package com.tormemex.catcon;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

public class TgConceptResult {

    /**
     * One match. start and end are inclusive byte offsets into doc_text, and the cutoff integer is
     * reduced to a flag that is true only when it is positive.
     */
    private class MatchedConcept {
        MatchedConcept( String ttype, String ttypePath, String iinfo, ArrayList mmetadata, int ss, int ee, float rr, int rel_cutoff, String oo ) {
            type = ttype;
            typePath = ttypePath;
            info = iinfo;
            metadata = mmetadata;
            start = ss;
            end = ee;
            relev = rr;
            if ( rel_cutoff > 0 ) {
                above_rel_cutoff = true;
            } else {
                above_rel_cutoff = false;
            }
            origTerm = oo;
        }
        String type;
        String typePath;
        String info;
        ArrayList metadata;
        int start;
        int end;
        float relev;
        boolean above_rel_cutoff;
        String origTerm;
    }

    /**
     * Concept-list entry pairing a name with its metadata list; entries added without metadata are
     * stored as bare Strings in the same vector instead.
     */
    private class itemConcept {
        public String name;
        public ArrayList metadata;

        public itemConcept( String name, ArrayList metadata ) {
            this.name = name;
            this.metadata = metadata;
        }
    }

    /**
     * Creates one empty match vector and one empty concept-list vector per project name and
     * selects project 0, so the array needs at least one name; an empty array throws
     * ArrayIndexOutOfBoundsException when project 0 is selected.
     */
    TgConceptResult( String[] pprojects_names, byte[] ddoc_text, String hhost, int pport ) {
        project_names = pprojects_names;
        current_project_id = 0;
        doc_text = ddoc_text;

        project_matched_concepts = new Vector[project_names.length];
        project_concepts_list = new Vector[project_names.length];

        for ( int i=0; i < project_names.length; i++ ) {
            project_matched_concepts[i] = new Vector();
            project_concepts_list[i] = new Vector();
        }

        matched_concepts = project_matched_concepts[current_project_id];
        concepts_list = project_concepts_list[current_project_id];
        // Stored as host:port, e.g. host "localhost" and port 8080 give "localhost:8080".
        mCurrentServer = hhost + ":" + pport;
    }

    // package private
    void addMatch( String type, String typePath, String info, ArrayList metadata, int start, int end, float relev, int rel_cutoff, String origTerm ) {
        MatchedConcept amatch = new MatchedConcept( type, typePath, info, metadata, start, end, relev, rel_cutoff, origTerm );
        // Appends to the current project's vector, so the project must be selected first; the new
        // match's index is size-1, and that index is what the getters take as num.
        matched_concepts.add( amatch );
    }

    public byte[] getDocText() {
        return doc_text;
    }

    public void setDocText(String text, String enc) {
        try {
            // Replaces the bytes that match offsets point into; if the encoding is unsupported,
            // the error is printed and the previous bytes are kept.
            doc_text = TgCatConServerHelper.unescapeString(text).getBytes(enc);
        } catch (UnsupportedEncodingException e) {
            System.err.println("Unsupported encoding "+enc+" for synonym replacement text");
        }
    }

    public String[] getProjectNames() {
        return project_names;
    }

    public String getCurrentProject() {
        return project_names[current_project_id];
    }

    public void setCurrentProject( String aProject ) throws Exception {
        int new_project_id = -1;

        // There is no break, so if a name appears twice the last index wins.
        for ( int i=0; i < project_names.length; i++ ) {
            if ( aProject.equals(project_names[i]) ) {
                new_project_id = i;
            }
        }

        if ( new_project_id < 0 ) {
            // An unknown name leaves the current project and both working vectors unchanged.
            throw new TgConceptException( "Project \"" + aProject + "\" was not specified for this query" );
        }

        current_project_id = new_project_id;
        // Re-points both working vectors so that later adds and reads use the selected project's
        // lists.
        matched_concepts = project_matched_concepts[current_project_id];
        concepts_list = project_concepts_list[current_project_id];
    }

    public int getNbResults() {
        return matched_concepts.size();
    }

    public String getString( int num ) throws Exception {
        // num 0..n
        try {
            MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
            // The byte range is inclusive, so start 3 and end 5 decode 3 bytes; any failure,
            // including a bad index, is rethrown as TgConceptException with the same message.
            return new String( doc_text, match.start, match.end - match.start + 1, "UTF-8" );
        } catch ( Exception e ) {
            throw new TgConceptException( e.getMessage() );
        }
    }

    public String getType( int num ) throws Exception {
        // num 0..n
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
        return match.type;
    }

    public String getTypePath( int num ) throws Exception {
        // num 0..n
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
        return match.typePath;        
    }

    public String getInfo( int num ) throws Exception {
        // num 0..n
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
        return match.info;        
    }

    // converts a UTF-8 byte count into a character count
    private int utf8ToCharPos( int offset, int bytesLen ) {
        try {
            // Decodes bytesLen bytes from offset and counts the resulting UTF-16 chars: in "é a"
            // (bytes C3 A9 20 61) a byte count of 3 gives 2 chars. A decoding or range failure
            // yields 0.
            String u8 = new String( doc_text, offset, bytesLen, "UTF-8" );
            return u8.length();
        } catch (Exception e) {
        }
        return 0;
    }

    public int getStart( int num ) throws Exception {
        // num 0..n
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
	// A start byte offset equals the number of bytes before the match, so decoding that prefix
	// gives the char index of the match's first char.
	return utf8ToCharPos(0, match.start);
    }

    /**
     * For "é a" with a match on "a" (end byte 3), decoding 4 bytes gives 3 chars, so the end char
     * position is 2.
     */
    public int getEnd( int num ) throws Exception {
        // num 0..n
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
	// match.end is inclusive, so the chars decoded through that last byte, less one, give the
	// position of the last char.
	return utf8ToCharPos(0, match.end + 1) - 1;
    }

    public float getRelevance( int num ) throws Exception {
        // num 0..n
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
        return match.relev;
    }

    public boolean getIsAboveRelCutoff( int num ) throws Exception {
        // num 0..n
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
        return match.above_rel_cutoff;
    }

    public String getOriginalTerm( int num ) throws Exception {
        // num 0..n
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
        if ( match.origTerm.equals(TgCatConServerHelper.NO_ORIG_TERM) ) {
                // marker for an empty original term
                return "";
        }
        // Other terms are stored escaped and are unescaped on each read.
        return TgCatConServerHelper.unescapeString(match.origTerm);
    }

    // each concept stores its information as metadata, index 0-7

    public String getConceptMetaData( int num )
    {
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
        // Each metadata getter checks that the list is long enough for its slot, so a shorter list
        // gives "" instead of an exception; slot 0 needs a size of at least 1.
        if ( match.metadata.size() > 0 )
        {
            return TgCatConServerHelper.unescapeString((String) match.metadata.toArray()[0]);
        }
        return "";
    }
    
    public String getConceptUniqueIDMetaData( int num )
    {
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
        if ( match.metadata.size() > 1 )
        {
            return TgCatConServerHelper.unescapeString((String) match.metadata.toArray()[1]);
        }
        return "";
    }
    
    public String getConceptCommentsMetaData( int num )
    {
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
        if ( match.metadata.size() > 2 )
        {
            return TgCatConServerHelper.unescapeString((String) match.metadata.toArray()[2]);
        }
        return "";
    }
    
    public String getConceptRelatedLinksMetaData( int num )
    {
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
        if ( match.metadata.size() > 3 )
        {
            return TgCatConServerHelper.unescapeString((String) match.metadata.toArray()[3]);
        }
        return "";
    }
    
    public String getConceptAuthorMetaData( int num )
    {
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
        if ( match.metadata.size() > 4 )
        {
            return TgCatConServerHelper.unescapeString((String) match.metadata.toArray()[4]);
        }
        return "";
    }
    
    public String getConceptCreationDateMetaData( int num )
    {
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
        if ( match.metadata.size() > 5 )
        {
            return TgCatConServerHelper.unescapeString((String) match.metadata.toArray()[5]);
        }
        return "";
    }
    
    public String getConceptModificationDateMetaData( int num )
    {
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
        if ( match.metadata.size() > 6 )
        {
            return TgCatConServerHelper.unescapeString((String) match.metadata.toArray()[6]);
        }
        return "";
    }
    
    public String getConceptRuleStatusMetaData( int num )
    {
        MatchedConcept match = (MatchedConcept) matched_concepts.get( num );
        // Slot 7 holds a status code: "1" maps to COMPLETED, "2" to PENDING and anything else to
        // UNKNOWN, while a missing slot still gives "".
        if ( match.metadata.size() > 7 )
        {
            String stat = TgCatConServerHelper.unescapeString((String) match.metadata.toArray()[7]);
            if (stat.equals("1")) return "COMPLETED";
            if (stat.equals("2")) return "PENDING";
            return "UNKNOWN";
        }
        return "";
    }

    // concepts list service

    public int addToConceptList( String concept ) {
        concepts_list.add( concept );
        // Returns the new entry's index, e.g. 0 for the first add, which is the num the
        // concept-list getters take.
        return concepts_list.size()-1;
    }
    
    public int addToConceptListWithMetadata( String concept, ArrayList metadata ) {
        concepts_list.add( new itemConcept( concept, metadata ) );
        return concepts_list.size()-1;
    }

    public int getNbConceptsInConceptList() {
        return concepts_list.size();
    }

    public String getConceptNameInConceptList( int num ) {
        // Only entries added by addToConceptList are Strings; an entry added with metadata fails
        // this cast with ClassCastException.
        return (String) concepts_list.get( num );
    }

    public String getConceptNameWithMetadataInConceptList( int num ) {
        // Works only on entries added with metadata; the name is returned unescaped only when its
        // metadata list is non-empty, otherwise the result is "".
        itemConcept i = (itemConcept) concepts_list.get( num );
        if ( i.metadata.size() > 0 ) {
            return TgCatConServerHelper.unescapeString(i.name);
        }
        return "";
    }

    // each concept stores its information as metadata, index 0-7

    public String getConceptMetaDataInConceptList( int num )
    {
        // Same slot layout and size checks as the match metadata getters, applied to a
        // concept-list entry; a bare String entry fails the cast.
        itemConcept i = (itemConcept) concepts_list.get( num );
        if ( i.metadata.size() > 0 )
        {
            return TgCatConServerHelper.unescapeString((String) i.metadata.toArray()[0]);
        }
        return "";
    }
    
    public String getConceptUniqueIDMetaDataInConceptList( int num )
    {
        itemConcept i = (itemConcept) concepts_list.get( num );
        if ( i.metadata.size() > 1 )
        {
            return TgCatConServerHelper.unescapeString((String) i.metadata.toArray()[1]);
        }
        return "";
    }
        
    public String getConceptCommentsMetaDataInConceptList( int num )
    {
        itemConcept i = (itemConcept) concepts_list.get( num );
        if ( i.metadata.size() > 2 )
        {
            return TgCatConServerHelper.unescapeString((String) i.metadata.toArray()[2]);
        }
        return "";
    }
    
    public String getConceptRelatedLinksMetaDataInConceptList( int num )
    {
        itemConcept i = (itemConcept) concepts_list.get( num );
        if ( i.metadata.size() > 3 )
        {
            return TgCatConServerHelper.unescapeString((String) i.metadata.toArray()[3]);
        }
        return "";
    }
    
    public String getConceptAuthorMetaDataInConceptList( int num )
    {
        itemConcept i = (itemConcept) concepts_list.get( num );
        if ( i.metadata.size() > 4 )
        {
            return TgCatConServerHelper.unescapeString((String) i.metadata.toArray()[4]);
        }
        return "";
    }
    
    public String getConceptCreationDateMetaDataInConceptList( int num )
    {
        itemConcept i = (itemConcept) concepts_list.get( num );
        if ( i.metadata.size() > 5 )
        {
            return TgCatConServerHelper.unescapeString((String) i.metadata.toArray()[5]);
        }
        return "";
    }
    
    public String getConceptModificationDateMetaDataInConceptList( int num )
    {
        itemConcept i = (itemConcept) concepts_list.get( num );
        if ( i.metadata.size() > 6 )
        {
            return TgCatConServerHelper.unescapeString((String) i.metadata.toArray()[6]);
        }
        return "";
    }
    
    public String getConceptRuleStatusMetaDataInConceptList( int num )
    {
        itemConcept i = (itemConcept) concepts_list.get( num );
        if ( i.metadata.size() > 7 )
        {
            // Same status mapping as for matches: "1" gives COMPLETED, "2" gives PENDING, anything
            // else gives UNKNOWN.
            String stat = TgCatConServerHelper.unescapeString((String) i.metadata.toArray()[7]);
            if (stat.equals("1")) return "COMPLETED";
            if (stat.equals("2")) return "PENDING";
            return "UNKNOWN";
        }
        return "";
    }

    //- current server
    public String getCurrentServer(){
        return mCurrentServer;
    }
    
    private String[] project_names;
    /**
     * Index into both per-project arrays; it starts at 0 and changes only through
     * setCurrentProject.
     */
    private int current_project_id;
    private byte[] doc_text;
    private String mCurrentServer;
    
    private Vector[] project_matched_concepts;
    /**
     * Alias of project_matched_concepts[current_project_id]; this is the vector that addMatch and
     * the match getters use.
     */
    private Vector   matched_concepts;
    
    private Vector[] project_concepts_list;
    /**
     * Alias of project_concepts_list[current_project_id], used by the concept-list methods.
     */
    private Vector   concepts_list;

}
