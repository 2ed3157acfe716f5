/*
 * Public-field customer note; NoteType holds a short code while NoteTypeName holds its text
 * separately.
 */
package com.evmerex.beans;

public class CustomerNotes {
	public long NoteId;
	public String DateAdded;
	public String FullName;
	public String NoteDesc;
	public String NoteTypeName;
	public long CreatedBy;
	public short NoteType;
}
