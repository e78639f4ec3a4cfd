package edu.mitetix.compbio.ds;

public class VarData {
	private String idStr;
	private String descStr;
	/**
	 * Starts at 1 and has no lower bound, so it can go negative. Nothing in this class deletes the
	 * variable when it reaches zero.
	 */
	private int numOfRefs = 1;
	
	public static final String DELIMITER_STR = ",";
	
	/** The reference count of this variable, when the count reaches zero it should be deleted.
	 * In the beginning of it's life it starts with 1, when each modifier takes it in it's scope
	 * it should be increased by one and decreased when it does not use it anymore.
	 * 
	 * @param inIdStr
	 * @param inDesc
	 */
	public VarData(String inIdStr, String inDesc) {
		idStr = inIdStr;
		descStr = inDesc;
	}
	
	public VarData() {
	}
	
	public String getID() {
		return idStr;
	}
	
	public void setID(String inID) {
		idStr = inID;
	}
	
	public String getDesc() {
		return descStr;
	}

	public void setDesc(String inDesc) {
		descStr = inDesc;
	}
	
	public int getRefCount() {
		return numOfRefs;
	}
	
	public void increaseRefCount() {
		numOfRefs++;
	}
	
	public void decreaseRefCount() {
		numOfRefs--;
	}
}
