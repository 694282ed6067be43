package net.ixtano.hibalance.cn.dao;

/**
 * Counts the items of one group (a day in the lists) and sums their fees.
 */
public class SeperateCounter {

	private double fee;
	private int count;

	public void increase(double fee) {
		this.fee += fee;
		count++;
	}

	public double getFee() {
		return fee;
	}

	public int getCount() {
		return count;
	}
}
