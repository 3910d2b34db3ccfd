/*
 * Holds the buyer's tax id, name and address for an invoice; none of them is checked here.
 */
package com.aldezo.selfpay.http.bean;

import java.io.Serializable;

//表示购买方(纳税人)信息
public class TaxPayer implements Serializable {
    private static final long serialVersionUID = 1L;
    private String taxPayerId;
    private String name;
    private String address;

    public String getTaxPayerId() {
        return taxPayerId;
    }

    public void setTaxPayerId(String taxPayerId) {
        this.taxPayerId = taxPayerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
