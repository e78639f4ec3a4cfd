/*
 * Holds one combination of simulation parameters and builds the full grid of combinations from
 * per-parameter value arrays. The setters let a single setting be changed after construction.
 * generate nests one loop per array, so multiCovers varies fastest and numbersOfPlanted slowest.
 * Every setting it creates shares the same randIters value.
 */
package edu.mitetix.compbio.interaction.cover.simulation;

import java.util.AbstractList;
import java.util.ArrayList;

public class CoverSimulationSetting {
	protected int numberOfPlanted;
	protected int plantedSize;
	protected float flipIn;
	protected float flipOut;
	protected int elemNumber;
	protected int allowedMisses;
	protected int multiCover;
	protected int randIters;
	
	public int getAllowedMisses() {
		return allowedMisses;
	}
	public void setAllowedMisses(int allowedMisses) {
		this.allowedMisses = allowedMisses;
	}
	public float getFlipOut() {
		return flipOut;
	}
	public void setFlipOut(float flipOut) {
		this.flipOut = flipOut;
	}
	public int getRandIters() {
		return randIters;
	}
	public void setRandIters(int randIters) {
		this.randIters = randIters;
	}
	public int getMultiCover() {
		return multiCover;
	}
	public void setMultiCover(int multiCover) {
		this.multiCover = multiCover;
	}
	public int getElemNumber() {
		return elemNumber;
	}
	public void setElemNumber(int elemNumber) {
		this.elemNumber = elemNumber;
	}
	public float getFlipIn() {
		return flipIn;
	}
	public void setFlipIn(float flipIn) {
		this.flipIn = flipIn;
	}
	public int getNumberOfPlanted() {
		return numberOfPlanted;
	}
	public void setNumberOfPlanted(int numberOfPlanted) {
		this.numberOfPlanted = numberOfPlanted;
	}
	public int getPlantedSize() {
		return plantedSize;
	}
	public void setPlantedSize(int plantedSize) {
		this.plantedSize = plantedSize;
	}

	/**
	 * Arguments are stored positionally, with allowedMis going to allowedMisses. generate passes
	 * its loop variables in exactly this order, so reordering parameters here would silently mix
	 * up fields.
	 */
	public CoverSimulationSetting(int numberOfPLanted, int plantedSize,
			float flipIn, float flipOut, int elemNumber, int allowedMis, int multiCover, int randIters) {
		this.numberOfPlanted = numberOfPLanted;
		this.plantedSize = plantedSize;
		this.flipIn = flipIn;
		this.flipOut = flipOut;
		this.elemNumber = elemNumber;
		this.allowedMisses = allowedMis;
		this.multiCover = multiCover;
		this.randIters = randIters;
	}
	
	/**
	 * The result length is the product of the seven array lengths, so any empty array gives an
	 * empty result. For example, numbersOfPlanted {2,3} with every other array holding one value
	 * gives two settings, the first with numberOfPlanted 2.
	 */
	public static CoverSimulationSetting[] generate(int randIters, int[] numbersOfPlanted, int[] plantedSizes, float[] flipIns, float[] flipOuts, int[] elemNumbers, int[] allowedMisses, int[] multiCovers){
		AbstractList<CoverSimulationSetting> out = new ArrayList<CoverSimulationSetting>();
		for (int numberOfPlanted : numbersOfPlanted){
			for (int plantedSize : plantedSizes){
				for (float flipIn : flipIns){
					for (float flipOut : flipOuts){
						for (int elemNumber : elemNumbers){
							for (int allowedMis : allowedMisses){
								for (int multiCover : multiCovers){
									out.add(new CoverSimulationSetting(numberOfPlanted, plantedSize, flipIn, flipOut, elemNumber, allowedMis, multiCover, randIters));
								}
							}
						}
					}
				}
			}
		}
		// toArray fills the presized array, so the returned array has exactly one slot per
		// generated setting and keeps the loop order.
		CoverSimulationSetting[] outArr = new CoverSimulationSetting[out.size()];
		out.toArray(outArr);
		return outArr;
	}

	
}
