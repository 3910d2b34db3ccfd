/*
 * Serializable settings bean for an hourly charging scheme: free and reduced time, a fee multiple,
 * a 48-entry money table, a discount-strategy flag and a cross-section price. It only holds values
 * and computes nothing.
 */
package com.aldezo.selfpay.bean;

import java.io.Serializable;

public class SchemeHour implements Serializable{
	private static final long serialVersionUID = 1L;
	private int freeTime;// 免费时长
	private int includeFreeTime;// 是否包含免费时长(0:不包含,1:包含)
	private int reduceTime;// 减免时长
	/**
	 * Starts at 1, while the other numeric fields start at 0.
	 */
	private float multiple = 1;// 费用倍数
	/**
	 * Allocated with 48 zero entries; setMoney stores the caller's array as given, with no copy
	 * and no length check, and getMoney returns the same array.
	 */
	private int[] money = new int[48];
	/**
	 * Defaults to 1 when never set.
	 */
	private int flag = 1;// 优惠策略(0:总优惠,1:分段优惠)
	private double crossMoney;//跨段单价
	
	public int getFreeTime() {
		return freeTime;
	}
	public void setFreeTime(int freeTime) {
		this.freeTime = freeTime;
	}
	public int getIncludeFreeTime() {
		return includeFreeTime;
	}
	public void setIncludeFreeTime(int includeFreeTime) {
		this.includeFreeTime = includeFreeTime;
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
	public int[] getMoney() {
		return money;
	}
	public void setMoney(int[] money) {
		this.money = money;
	}
	
	public double getCrossMoney() {
		return crossMoney;
	}
	public void setCrossMoney(double crossMoney) {
		this.crossMoney = crossMoney;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
}
