/*
 * A gene set with an optional link, "-" by default, and its own binary form.
 */
package edu.mitetix.compbio.pathway;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Pathway extends SimpleAnnotationSet{
	protected String _link = "-";

	public Pathway(String acc, String title) {
		super(acc, title);
	}
	
	public Pathway(String title){
		super("-", title);
	}
	
	public String getLink(){
		return _link;
	}
	
	public void setLink(String link){
		_link = link;
	}
	
	/**
	 * Layout: UTF title, UTF link, int gene count, then one UTF string per gene. The accession is
	 * not written.
	 */
	public void writeBinary(DataOutputStream dos) throws IOException {
		dos.writeUTF(_title);
		dos.writeUTF(_link);
		dos.writeInt(_genes.size());
		Iterator j = _genes.iterator();

		while(j.hasNext()){
			String gene = (String)j.next();
			dos.writeUTF(gene);
		}
	}
	
	
	/**
	 * Mirrors writeBinary's order. It uses the title-only constructor, so the accession comes back
	 * as "-", and repeated gene strings collapse into one entry of the HashSet.
	 */
	public static Pathway readBinary(DataInputStream dis) throws IOException {
		String title = dis.readUTF();
		Pathway pathway = new Pathway(title);
		pathway.setLink(dis.readUTF());	
		int geneCount = dis.readInt();
		Set genes = new HashSet();
		for(int g=0; g<geneCount; g++){
			String gene = dis.readUTF();
			genes.add(gene);
		}
		pathway.setGenes(genes);
		return pathway;
	}
}
