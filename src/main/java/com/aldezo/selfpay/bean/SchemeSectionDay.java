/*
 * Serializable settings bean for a sectioned daily charging scheme, split into a light period,
 * bounded by start and end time strings, and a night period. Each period has its own cap, holiday
 * cap, and per-section arrays of length, charge time, money and holiday money: four sections for
 * the light period and three for the night period. Day-level fields hold free and reduced time, a
 * fee multiple, a daily cap with its mode, and cross-section options. It only stores values and
 * computes nothing.
 */
package com.aldezo.selfpay.bean;

import java.io.Serializable;

public class SchemeSectionDay implements Serializable{
	private static final long serialVersionUID = 1L;
	private int freeTime;//免费时长
	private int reduceTime;//减免时长
	/**
	 * Starts at 1, while the other numeric fields start at 0.
	 */
	private float multiple = 1;//费用倍数
	private int dayMaxMoney	;//日封顶价格
	private int maxMoneyMode;//封顶模式(0.跨段封顶,1,无日封顶)	
	private int crossSection;//跨段时间累计(0:不累计,1:累计)
	private int crossCalFrist;//跨段计算方式
	/**
	 * Both bounds start as "00:00", so an unconfigured bean has equal start and end; the strings
	 * are stored as given and never parsed here.
	 */
	private String lightStartTime ="00:00";//亮灯开始时间
	private String lightEndTime = "00:00";//亮灯结束时间
	private int lightMaxMoney;//亮灯时间段封顶
	private int lightHolidayMaxMoney;//亮灯时间段节假日封顶
	/**
	 * Every light-period array is allocated with four zero entries and every night-period array
	 * with three.
	 */
	private int lightTimeLen	[] = new int[4]	;//亮灯时间段内,每段时长
	private int lightChargeTime[] = new int[4]	;//亮灯时间段内，每段收费时长
	/**
	 * One statement declares two fields, lightMoney and lightHoliMoney, each allocated with four
	 * entries.
	 */
	private int lightMoney[] = new int[4],lightHoliMoney[] = new int[4];//亮灯时间段内，每段金额
	private int	nightMaxMoney;//灭灯时间段封顶
	private int nightHolidayMaxMoney;//灭灯时间段节假日封顶
	private int	nightTimeLen[] = new int[3];//灭灯时间段内,每段时长
	private int nightChargeTime[] = new int[3];//灭灯时间段内,每段收费时长
	/**
	 * Likewise declares nightMoney and nightHoliMoney, each allocated with three entries.
	 */
	private int nightMoney[] = new int[3],nightHoliMoney[] = new int[3];//灭灯时间段内，每段金额
	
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
	public int getCrossSection() {
		return crossSection;
	}
	public void setCrossSection(int crossSection) {
		this.crossSection = crossSection;
	}
	public int getCrossCalFrist() {
		return crossCalFrist;
	}
	public void setCrossCalFrist(int crossCalFrist) {
		this.crossCalFrist = crossCalFrist;
	}
	public String getLightStartTime() {
		return lightStartTime;
	}
	public void setLightStartTime(String lightStartTime) {
		this.lightStartTime = lightStartTime;
	}
	public String getLightEndTime() {
		return lightEndTime;
	}
	public void setLightEndTime(String lightEndTime) {
		this.lightEndTime = lightEndTime;
	}
	public int getLightMaxMoney() {
		return lightMaxMoney;
	}
	public void setLightMaxMoney(int lightMaxMoney) {
		this.lightMaxMoney = lightMaxMoney;
	}
	public int getLightHolidayMaxMoney() {
		return lightHolidayMaxMoney;
	}
	public void setLightHolidayMaxMoney(int lightHolidayMaxMoney) {
		this.lightHolidayMaxMoney = lightHolidayMaxMoney;
	}
	/**
	 * Returns the internal array itself, so writing into the result changes this bean; the other
	 * array getters behave the same way.
	 */
	public int[] getLightTimeLen() {
		return lightTimeLen;
	}
	/**
	 * Stores the caller's array without copying or checking its length, so a three-entry array
	 * replaces the four-entry default and later changes by the caller show through; the other
	 * array setters work the same way.
	 */
	public void setLightTimeLen(int[] lightTimeLen) {
		this.lightTimeLen = lightTimeLen;
	}
	public int[] getLightChargeTime() {
		return lightChargeTime;
	}
	public void setLightChargeTime(int[] lightChargeTime) {
		this.lightChargeTime = lightChargeTime;
	}
	public int[] getLightMoney() {
		return lightMoney;
	}
	public void setLightMoney(int[] lightMoney) {
		this.lightMoney = lightMoney;
	}
	public int[] getLightHoliMoney() {
		return lightHoliMoney;
	}
	public void setLightHoliMoney(int[] lightHoliMoney) {
		this.lightHoliMoney = lightHoliMoney;
	}
	public int getNightMaxMoney() {
		return nightMaxMoney;
	}
	public void setNightMaxMoney(int nightMaxMoney) {
		this.nightMaxMoney = nightMaxMoney;
	}
	public int getNightHolidayMaxMoney() {
		return nightHolidayMaxMoney;
	}
	public void setNightHolidayMaxMoney(int nightHolidayMaxMoney) {
		this.nightHolidayMaxMoney = nightHolidayMaxMoney;
	}
	public int[] getNightTimeLen() {
		return nightTimeLen;
	}
	public void setNightTimeLen(int[] nightTimeLen) {
		this.nightTimeLen = nightTimeLen;
	}
	public int[] getNightChargeTime() {
		return nightChargeTime;
	}
	public void setNightChargeTime(int[] nightChargeTime) {
		this.nightChargeTime = nightChargeTime;
	}
	public int[] getNightMoney() {
		return nightMoney;
	}
	public void setNightMoney(int[] nightMoney) {
		this.nightMoney = nightMoney;
	}
	public int[] getNightHoliMoney() {
		return nightHoliMoney;
	}
	public void setNightHoliMoney(int[] nightHoliMoney) {
		this.nightHoliMoney = nightHoliMoney;
	}
	
}
