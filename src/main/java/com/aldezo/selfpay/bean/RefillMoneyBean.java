/*
 * Holds one denomination and a count of it; the denomination is fixed when the row is built.
 */
package com.aldezo.selfpay.bean;

/**
 * One row of the refill dialog: a denomination and how many of it.
 */
public class RefillMoneyBean {
	private double denomination;
	private int amount;

	public RefillMoneyBean(double denomination, int amount) {
		this.denomination = denomination;
		this.amount = amount;
	}

	public double getDenomination() {
		return denomination;
	}

	public int getAmount() {
		return amount;
	}

	/**
	 * Only the count can change after construction, so the dialog edits rows in place.
	 */
	public void setAmount(int amount) {
		this.amount = amount;
	}
}
