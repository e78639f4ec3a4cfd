package edu.mitetix.compbio.interaction.parsers;

/**
 * Supported interaction file formats
 * 
 */
public enum InteractionFileFormat
{ BIND
, DIP
, ENTREZ_GENE
, BIOGRID
, HDBASE
, SIMPLE
, KEGG
, SGD
, SIF
, SPIKE
;
	
	
	

}
