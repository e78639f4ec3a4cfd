/*
 * Holds one article's bibliographic fields as strings, each null until set. The constructor and
 * setters are package-private, so only code in this package fills an instance before passing it to
 * PubmedReference.setPubmedReferenceDetails. Readers normally reach the public getters through
 * PubmedReference.
 */
package edu.mitetix.compbio.med.pubmed;

public class PubmedReferenceDetails {
    
    private String _title = null;
    private String _firstAuthor = null;
    private String _journal = null;
    /**
     * The year is kept as text and concatenated unchanged into PubmedReference descriptions.
     */
    private String _year = null;
    private String _volume = null;
    private String _firstPage = null;
    
    PubmedReferenceDetails() {
        super();
    }
    
    void setTitle(String title) {
        _title = title;
    }
    
    public String getTitle() {
        return _title;
    }

    void setFirstAuthor(String firstAuthor) {
        _firstAuthor = firstAuthor;
    }

    public String getFirstAuthor() {
        return _firstAuthor;
    }
    
    void setJournal(String journal) {
        _journal = journal;
    }

    public String getJournal() {
        return _journal;
    }

    void setYear(String year) {
        _year = year;
    }

    public String getYear() {
        return _year;
    }

    void setVolume(String volume) {
        _volume = volume;
    }

    public String getVolume() {
        return _volume;
    }

    void setFirstPage(String firstPage) {
        _firstPage = firstPage;
    }

    public String getFirstPage() {
        return _firstPage;
    }
    
}
