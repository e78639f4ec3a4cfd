/*
 * Holds the column settings for reading peak files and turns them into one string and back.
 * toString writes the form "delim=..;_startPos=..;_endPos=..;_endTypePos=..", and parseParsConf
 * splits that text on ";_" to build a new instance.
 */
package edu.mitetix.compbio.chipseq;

import edu.mitetix.compbio.util.StringOps;

public class ChipSeqParsingConfig {
	
	public String delimiter="\t";
	public String upstreamTSS="";
	public String downstreamTSS="";
	public  String downstreamTTS="";
	
    private String _endTypePos;
    private String _endPos;
    private String _startPos;

	
	/**
	 * Keeps the tab delimiter and leaves all three positions null.
	 */
	public ChipSeqParsingConfig(){
		
	}
	
	public ChipSeqParsingConfig(String inDelim,String startPos, String endPos, String  endTypePos){
		delimiter=inDelim;
		_startPos=startPos;
		_endPos=endPos;
		_endTypePos=endTypePos;
		
	}
	
	public String toString(){
		String res=new StringBuilder("delim=").append(delimiter)
		.append(";_startPos=").append(_startPos)
		.append(";_endPos=").append(_endPos)
		.append(";_endTypePos=").append(_endTypePos).toString();

		return res;
		
	}
	
	/**
	 * Each of the first four segments keeps only the text after its first "=". With fewer than
	 * four segments, an index error is caught, printed, and the method returns null.
	 */
	public static ChipSeqParsingConfig parseParsConf(String inStr){
		try{
		String [] splitStr=StringOps.split(inStr, ";_");
		String delim=splitStr[0].substring(splitStr[0].indexOf("=")+1);
		
		String startPos=splitStr[1].substring(splitStr[1].indexOf("=")+1);
		String endPos=splitStr[2].substring(splitStr[2].indexOf("=")+1);
		String endTypePos=splitStr[3].substring(splitStr[3].indexOf("=")+1);
		
		return (new ChipSeqParsingConfig(delim,startPos,endPos, endTypePos));	

		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}

	public void setStartPos(String _startPos) {
		this._startPos = _startPos;
	}

	public void setEndPos(String _endPos) {
		this._endPos = _endPos;
	}

	public void setEndTypePos(String _endTypePos) {
		this._endTypePos = _endTypePos;
	}

	public String getEndTypePos() {
		return _endTypePos;
	}

	public String getEndPos() {
		return _endPos;
	}

	public String getStartPos() {
		return _startPos;
	}

}
