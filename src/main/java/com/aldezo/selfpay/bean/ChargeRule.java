/*
 * Maps each charging rule to the int code kept in ChargeScheme.rule; code() gives it, from 1 for
 * HOUR to 4.
 */
package com.aldezo.selfpay.bean;

/**
 * 计费规则 of a ChargeScheme; each selects the SchemeXxx bean its scheme JSON is read into.
 */
public enum ChargeRule {
	HOUR(1),            // SchemeHour
	SECTION_DAY(2),     // SchemeSectionDay
	SECTION_HOUR(3),    // SchemeSectionHour
	SECTION_DAYTYPE(4); // SchemeSectionDayType

	private final int code;

	ChargeRule(int code) {
		this.code = code;
	}

	public int code() {
		return code;
	}
}
