/*
 * Holds one news article and defines its identity and sort order. equals and hashCode both use
 * only NewsID, and compareTo gives 0 for the same NewsID. Because the three agree, sorted and
 * hashed collections treat articles with one id as a single entry.
 */
package com.welrivio.stayconnected.data;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

public class NewsArticle implements Serializable, Comparable<NewsArticle> {
	
	private static final long 		serialVersionUID = 3541467563915829983L;
	
	private int						NewsID;
	private String					Header;
	private String					SubHeader;
	private String					NewsContent;
	private DateTime				CreateDate;
	private DateTime 				NewsDate;
	private String 					PhotoUrl;
	private List<Integer> 			Schools;
	private String 					SchoolsString;
	
	public NewsArticle() {
		
	}
	
    public int getNewsID() {
        return NewsID;
    }
    
    public void setNewsID(int newsID) {
        this.NewsID = newsID;
    }
    
    public String getHeader() {
        return Header;
    }
    
    public void setHeader(String header) {
        this.Header = header;
    }
    
    public String getSubHeader() {
        return SubHeader;
    }
    
    public void setSubHeader(String subHeader) {
        this.SubHeader = subHeader;
    }
    
    public String getNewsContent() {
        return NewsContent;
    }
    
    public void setNewsContent(String newsContent) {
        NewsContent = newsContent;
    }
    
    public DateTime getCreateDate() {
        return CreateDate;
    }
    
    public void setCreateDate(DateTime createDate) {
        CreateDate = createDate;
    }
    
    public DateTime getNewsDate() {
        return NewsDate;
    }
    
    public void setNewsDate(DateTime newsDate) {
        NewsDate = newsDate;
    }
    
    public String getPhotoUrl() {
        return PhotoUrl;
    }
    
    public void setPhotoUrl(String photoUrl) {
        this.PhotoUrl = photoUrl;
    }	

    public List<Integer> getSchools() {
        return Schools;
    }
    
    public void setSchools(List<Integer> schools) {
        Schools = schools;
    }
    
    public String getSchoolsString() {
        return SchoolsString;
    }
	    
    public void setSchoolsString(String schoolsString) {
        SchoolsString = schoolsString;
    }
 
    @Override
	public int hashCode() {
        // The id itself is the hash, matching equals, which ignores every other field.
        return getNewsID();
    }
     
    @Override
    public boolean equals(Object obj) {
    	return (obj instanceof NewsArticle) && ((NewsArticle)obj).getNewsID() == getNewsID();
    }	
     
	@Override
	public int compareTo(NewsArticle rhs) {
		// A matching id ends the comparison before the dates are read, which keeps compareTo
		// consistent with equals.
		if (rhs.getNewsID() == getNewsID())
			return 0;
		// Newer articles sort first: if this NewsDate is later, the date comparison is positive
		// and the final negation makes it negative.
		int result = this.getNewsDate().compareTo(rhs.getNewsDate());
        if (result == 0) {
            // For equal dates the id comparison is negated here and again on return, so ties fall
            // back to ascending NewsID; ids 3 and 7 give -1, placing 3 first.
            result = Integer.compare(this.getNewsID(), rhs.getNewsID());
            result = -result;
        }
		return -result;
	}     
}
