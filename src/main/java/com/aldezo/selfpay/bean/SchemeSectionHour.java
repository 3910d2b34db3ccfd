/*
 * Serializable settings bean for an hourly sectioned scheme: free and reduced time, a fee
 * multiple, a daily cap with its mode, and six-entry arrays for section length, charge time,
 * money, holiday money and per-section cap. It holds values only.
 */
package com.aldezo.selfpay.bean;

import java.io.Serializable;

public class SchemeSectionHour implements Serializable{
	private static final long serialVersionUID = 1L;

	private int freeTime;// 免费时长
	private int reduceTime;// 减免时长
	/**
	 * Starts at 1, while the other numeric fields start at 0.
	 */
	private float multiple = 1;// 费用倍数
	private int maxMoneyMode;// 封顶模式(0:日封顶,1:无日封顶）
	/**
	 * Stored no matter what maxMoneyMode holds; nothing here checks the two against each other.
	 */
	private int dayMaxMoney;// 日封顶价格
	/**
	 * Each array starts with six zeros; the getters return and the setters store the arrays
	 * themselves, so a change on either side alters the bean, and no length is enforced.
	 */
	private int timeLen[] = new int[6];// 每段时长
	private int chargeTime[] = new int[6];// 每段收费时长
	private int money[] = new int[6];// 每段收费
	private int holiMoney[] = new int[6];// 每段收费(节假日)
	private int maxMoney[] = new int[6];// 每段封顶

	public int getFreeTime() {
		return freeTime;
	}

	public void setFreeTime(int freeTime) {
		this.freeTime = freeTime;
	}

	public int getReduceTime() {
		return reduceTime;
	}

	public void setReduceTime(int reduceTime) {
		this.reduceTime = reduceTime;
	}

	public float getMultiple() {
		return multiple;
	}

	public void setMultiple(float multiple) {
		this.multiple = multiple;
	}

	public int getDayMaxMoney() {
		return dayMaxMoney;
	}

	public void setDayMaxMoney(int dayMaxMoney) {
		this.dayMaxMoney = dayMaxMoney;
	}

	public int getMaxMoneyMode() {
		return maxMoneyMode;
	}

	public void setMaxMoneyMode(int maxMoneyMode) {
		this.maxMoneyMode = maxMoneyMode;
	}

	public int[] getTimeLen() {
		return timeLen;
	}

	public void setTimeLen(int[] timeLen) {
		this.timeLen = timeLen;
	}

	public int[] getChargeTime() {
		return chargeTime;
	}

	public void setChargeTime(int[] chargeTime) {
		this.chargeTime = chargeTime;
	}

	public int[] getMoney() {
		return money;
	}

	public void setMoney(int[] money) {
		this.money = money;
	}

	public int[] getHoliMoney() {
		return holiMoney;
	}

	public void setHoliMoney(int[] holiMoney) {
		this.holiMoney = holiMoney;
	}

	public int[] getMaxMoney() {
		return maxMoney;
	}

	public void setMaxMoney(int[] maxMoney) {
		this.maxMoney = maxMoney;
	}

}
