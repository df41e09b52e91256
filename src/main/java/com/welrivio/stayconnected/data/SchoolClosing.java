/*
 * Records a closing for one school on one date. It keeps both a numeric closing type and its text
 * description, and both the school id and name, and the setters store what they are given without
 * checking that id and text agree. The class is Serializable with a fixed serialVersionUID, so
 * serialized copies are matched by that number rather than by one computed from the class.
 */
package com.welrivio.stayconnected.data;

import java.io.Serializable;

import org.joda.time.DateTime;

public class SchoolClosing implements Serializable {

	private static final long serialVersionUID = 4231628866462442740L;

	private int ClosingId;
	private DateTime AffectedDate;
	private int ClosingTypeID;
	private String Details;
	private int SchoolID;
	private String SchoolName;
	private String TypeDesc;
	
	public int getClosingId() {
		return ClosingId;
	}
	
	public void setClosingId(int closingId) {
		this.ClosingId = closingId;
	}

	public DateTime getAffectedDate() {
		return AffectedDate;
	}
	
	public void setAffectedDate(DateTime affectedDate) {
		this.AffectedDate = affectedDate;
	}
	
	public int getClosingTypeID() {
		return ClosingTypeID;
	}
	
	public void setClosingTypeID(int closingTypeID) {
		this.ClosingTypeID = closingTypeID;
	}
	
	public String getDetails() {
		return Details;
	}
	
	public void setDetails(String details) {
		this.Details = details;
	}
	
	public int getSchoolID() {
		return SchoolID;
	}
	
	public void setSchoolID(int schoolID) {
		this.SchoolID = schoolID;
	}
	
	public String getSchoolName() {
		return SchoolName;
	}
	
	public void setSchoolName(String schoolName) {
		this.SchoolName = schoolName;
	}

	public String getTypeDesc() {
		return TypeDesc;
	}
	
	public void setTypeDesc(String typeDesc) {
		this.TypeDesc = typeDesc;
	}
}
