/*
 * Serializable settings bean for a sectioned scheme with separate tables for ordinary days and for
 * holidays, each made of three-section arrays for length, charge time, money and money cap. Free
 * time, reduced time, fee multiple and the cross-section flag are shared by both tables. It only
 * stores values and computes nothing.
 */
package com.aldezo.selfpay.bean;

import java.io.Serializable;

public class SchemeSectionDayType implements Serializable{
	private static final long serialVersionUID = 1L;
	private int freeTime;//免费时长
	private int reduceTime;//减免时长
	/**
	 * Starts at 1, while the other numeric fields start at 0.
	 */
	private float multiple = 1;//费用倍数
	private int	crossSection;//分段累计
	/**
	 * All eight arrays start with three zero entries; each ordinary-day array has a holiday
	 * counterpart of the same name with a "holi" prefix.
	 */
	private int	timeLen[] = new int[3];//普通日期每段时长
	private int	chargeTime[] = new int[3];//普通日期收费时长
	private int	money[] = new int[3];//普通日期各段收费
	private int	maxMoney[] = new int[3];//普通日期各段收费封顶
	private int	holiTimeLen[] = new int[3];//节假日周六每段时长
	private int	holiChargeTime[] = new int[3];//节假日周六每段收费时长
	private int	holiMoney[] = new int[3];//节假日周六各段收费
	private int	holiMaxMoney[] = new int[3];//节假日周六各段收费封顶
	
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
	public int getCrossSection() {
		return crossSection;
	}
	public void setCrossSection(int crossSection) {
		this.crossSection = crossSection;
	}
	public int[] getTimeLen() {
		return timeLen;
	}
	/**
	 * Assigns the caller's array directly, so caller and bean share it and no length of three is
	 * enforced; the getters return these arrays the same way, and every other array setter works
	 * alike.
	 */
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
	public int[] getMaxMoney() {
		return maxMoney;
	}
	public void setMaxMoney(int[] maxMoney) {
		this.maxMoney = maxMoney;
	}
	public int[] getHoliTimeLen() {
		return holiTimeLen;
	}
	public void setHoliTimeLen(int[] holiTimeLen) {
		this.holiTimeLen = holiTimeLen;
	}
	public int[] getHoliChargeTime() {
		return holiChargeTime;
	}
	public void setHoliChargeTime(int[] holiChargeTime) {
		this.holiChargeTime = holiChargeTime;
	}
	public int[] getHoliMoney() {
		return holiMoney;
	}
	public void setHoliMoney(int[] holiMoney) {
		this.holiMoney = holiMoney;
	}
	public int[] getHoliMaxMoney() {
		return holiMaxMoney;
	}
	public void setHoliMaxMoney(int[] holiMaxMoney) {
		this.holiMaxMoney = holiMaxMoney;
	}

}
